/*
 * A JSONException subtype with message and message-with-cause constructors; it stays unchecked,
 * and handlers catching JSONException also catch it.
 */
package org.telrovan.common;

public class SerializationException extends JSONException {
    public SerializationException(String string) {
        super(string);
    }

    public SerializationException(String string, Throwable throwable) {
        super(string, throwable);
    }
}
