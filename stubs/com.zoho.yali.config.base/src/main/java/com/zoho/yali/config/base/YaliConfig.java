package com.zoho.yali.config.base;

import com.zoho.yali.config.base.exception.MissingConfigurationException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the view framework's view configuration: here the types of the view's fields. */
public class YaliConfig {

    private final Map<String, Map.Entry<String, Integer>> fieldTypes = new HashMap<>();

    /**
     * Sets a field's type.
     * @param type its java.sql.Types code
     */
    public YaliConfig fieldType(String fieldName, String typeName, int type) {
        fieldTypes.put(fieldName, new AbstractMap.SimpleEntry<>(typeName, type));
        return this;
    }

    /**
     * The field's type name and java.sql.Types code.
     * @throws MissingConfigurationException for a field without a type
     */
    public Map.Entry<String, Integer> fieldType(String fieldName) {
        Map.Entry<String, Integer> fieldType = fieldTypes.get(fieldName);
        if (fieldType == null) {
            throw new MissingConfigurationException("No type configured for the field " + fieldName);
        }
        return fieldType;
    }
}
