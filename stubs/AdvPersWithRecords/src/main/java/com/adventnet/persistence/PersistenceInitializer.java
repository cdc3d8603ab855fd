package com.adventnet.persistence;

/** Stand-in for the persistence library's start-up state. */
public final class PersistenceInitializer {

    private PersistenceInitializer() {
    }

    /** From the setting persistence.onSAS (false unless "true"). */
    public static boolean onSAS() {
        return Boolean.getBoolean("persistence.onSAS");
    }
}
