package com.zoho.yali.core.ds.mickey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Stand-in for the view framework's definitions of the functions that queries may call. */
public final class FunctionPatternDefinitionVerifier {

    private static final String FILE = "function-patterns.properties";

    private FunctionPatternDefinitionVerifier() {
    }

    /**
     * The NAME=pattern lines of every function-patterns.properties on the class path.
     * @throws IOException when none can be read
     */
    public static Map<String, String> getFunctionPatterns() throws IOException {
        List<URL> files = Collections.list(Thread.currentThread().getContextClassLoader().getResources(FILE));
        if (files.isEmpty()) {
            throw new IOException("No " + FILE + " on the class path");
        }
        Map<String, String> patterns = new HashMap<>();
        for (URL file : files) {
            Properties properties = new Properties();
            try (InputStream in = file.openStream()) {
                properties.load(in);
            }
            properties.forEach((name, pattern) -> patterns.put((String) name, (String) pattern));
        }
        return patterns;
    }
}
