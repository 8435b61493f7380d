package com.u.securekeys;

/**
 * Stand-in for SecureKeys' SecureEnvironment (com.u.securekeys, not served here), which hands out
 * keys kept hidden in the build. This one holds no keys and decodes nothing: every key answers "".
 */
public final class SecureEnvironment {

    private SecureEnvironment() {
    }

    public static String getString(String key) {
        return "";
    }
}
