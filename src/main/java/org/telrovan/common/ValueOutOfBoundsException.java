/*
 * Reports a JSON value that does not fit its target field, formatting the Field and the value just
 * as the assignment error does.
 */
package org.telrovan.common;

import java.lang.reflect.Field;

/**
 * Extends RuntimeException directly rather than JSONException, so handlers catching JSONException
 * do not catch it.
 */
public class ValueOutOfBoundsException extends RuntimeException {
    private Field field;
    private Object jsonData;

    private String getFieldType() {
        if (!field.getType().isArray())
            return field.getType().getName() + " " + field.getName();
        else
            return field.getType().getComponentType() + "[] " + field.getName();
    }

    public ValueOutOfBoundsException(Field field, Object jsonData) {
        // The default message matches the type-mismatch text, so only the exception's type
        // separates a bounds failure from a type mismatch.
        super("Incompatible types in assignment ");
        this.field = field;
        this.jsonData = jsonData;
    }

    public ValueOutOfBoundsException(String string, Throwable throwable, Field field, Object jsonData) {
        super(string, throwable);
        this.field = field;
        this.jsonData = jsonData;
    }

    public ValueOutOfBoundsException(String string, Field field, Object jsonData) {
        super(string);
        this.field = field;
        this.jsonData = jsonData;
    }

    public ValueOutOfBoundsException(Throwable throwable, Field field, Object jsonData) {
        super(throwable);
        this.field = field;
        this.jsonData = jsonData;
    }

    @Override public String toString() {
        return getMessage() + " " + getFieldType() + " <- " + jsonData;
    }
}
