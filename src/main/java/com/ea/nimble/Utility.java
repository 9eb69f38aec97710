package com.ea.nimble;

public class Utility {
    // Not null and not empty.
    public static boolean validString(String value) {
        return value != null && !value.isEmpty();
    }
}
