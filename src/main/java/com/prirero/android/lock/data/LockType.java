package com.prirero.android.lock.data;

/**
 * Kind of code a lock asks for. An unknown or missing type is a password.
 */
public enum LockType {
    PIN("pin"),
    PASSWORD("password");

    private final String type;

    LockType(String type) {
        this.type = type;
    }

    public static LockType fromString(String type) {
        for (LockType lockType : values()) {
            if (lockType.type.equalsIgnoreCase(type)) {
                return lockType;
            }
        }
        return PASSWORD;
    }
}
