/*
 * A checked exception that carries an integer code along with its message.
 */
package com.interfaces.helpers;

public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
