package com.zoho.mickey.api;

import java.util.Arrays;

/** Stand-in for the persistence library's user-defined (UDT) and extended (EDT) data types. */
public final class DataTypeUtil {

    private DataTypeUtil() {
    }

    /** Whether the type is listed in the setting datatypes.udt (comma-separated). */
    public static boolean isUDT(String dataType) {
        return isListed("datatypes.udt", dataType);
    }

    /** Whether the type is listed in the setting datatypes.edt (comma-separated). */
    public static boolean isEDT(String dataType) {
        return isListed("datatypes.edt", dataType);
    }

    private static boolean isListed(String setting, String dataType) {
        return Arrays.asList(System.getProperty(setting, "").split("\\s*,\\s*")).contains(dataType);
    }
}
