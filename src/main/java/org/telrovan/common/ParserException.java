/*
 * Carries the line and column where parsing failed. The no-argument constructor leaves both at 0,
 * and toString appends them after the inherited text.
 */
package org.telrovan.common;

public class ParserException extends JSONException {
    private int line;
    private int column;

    public ParserException() {
        super();
    }

    /**
     * GenericParser passes its current counters, so the position is that of the last character
     * read.
     */
    public ParserException(String msg, int line, int col) {
        super(msg);
        this.line = line;
        this.column = col;
    }

    public ParserException(String msg, Throwable cause, int line, int col) {
        super(msg, cause);
        this.line = line;
        this.column = col;
    }

    @Override public String toString() {
        return super.toString() + " Line = " + line + " Column = " + column + ". Line and col are 1-based";
    }

    public int getColumn() {
        return column;
    }

    public int getLine() {
        return line;
    }
}
