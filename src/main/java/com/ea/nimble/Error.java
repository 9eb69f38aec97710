package com.ea.nimble;

/**
 * What a component call returns on failure; null means success.
 */
public class Error {
    public enum Code {
        INVALID_ARGUMENT,
        NOT_AVAILABLE,
        SYSTEM_UNEXPECTED,
        UNSUPPORTED
    }

    private final Code m_code;
    private final String m_message;

    public Error(Code code, String message) {
        m_code = code;
        m_message = message;
    }

    public Code getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }
}
