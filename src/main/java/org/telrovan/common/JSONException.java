/*
 * An unchecked exception, since extending RuntimeException frees callers from declaring it; each
 * constructor hands its arguments to the matching superclass constructor.
 */
package org.telrovan.common;

public class JSONException extends RuntimeException {
    public JSONException() {
        super();
    }

    public JSONException(String string) {
        super(string);
    }

    public JSONException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public JSONException(Throwable throwable) {
        super(throwable);
    }
}
