package org.telrovan.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class GenericParser {
    /**
     * Read-ahead limit used for every reader mark. A peek that reads more than this before
     * resetting may leave the reader unable to reset, which surfaces as a ParserException.
     */
    public static final int MAX_NONSIGNIFICANT_SIZE = 2000;

    private int line = 1;
    private int column = 0;
    /**
     * Only one saved position exists, so each mark, peek or getRemainingStream call overwrites it
     * and marks cannot nest.
     */
    private int savedLine;
    private int savedCol;
    private Reader reader;

    public void setInput(String input) {
        reader = new StringReader(input);
        resetState();
    }

    /**
     * Lookahead depends on mark and reset, so a reader without mark support is wrapped in a
     * BufferedReader.
     */
    public void setInput(Reader reader) {
        this.reader = reader.markSupported() ? reader : new BufferedReader(reader);
        resetState();
    }

    public void setInput(InputStream stream) {
        setInput(new InputStreamReader(stream));
    }

    public void setInput(InputStream stream, String encoding) throws UnsupportedEncodingException {
        setInput(new InputStreamReader(stream, encoding));
    }

    protected void resetState() {
        line = 1;
        column = 0;
    }

    /**
     * The column is bumped before reading, so the first character on a line reports column 1. A
     * newline leaves the column at 0 and the line one higher.
     */
    protected char next() {
        try {
            column++;
            int nextChar = reader.read();
            // End of stream comes back as '\0', so a NUL character in the input looks the same to
            // every caller.
            if (nextChar == -1)
                return '\0';   //end of stream

            if (nextChar == '\n') {
                line++;
                column = 0;
            }
            return (char)nextChar;
        } catch (IOException e) {
            throw new ParserException("I/O Error while reading character ", e, line, column);
        }
    }

    /**
     * Maps one hex digit of either case to 0-15, e.g. 'B' and 'b' both give 11.
     */
    protected int hex2dec(char ch) {
        if (ch >= '0' && ch <= '9')
            return ch - '0';
        else if (ch >= 'A' && ch <= 'F')
            return ch - 'A' + 10;
        else if (ch >= 'a' && ch <= 'f')
            return ch - 'a' + 10;
        else
            throw new ParserException("Illegal hex digit " + ch, line, column);
    }

    /**
     * Peeks up to numberOfChars characters without consuming them. Because reset restores the
     * counters, the position is unchanged afterwards. The result is shorter than requested near
     * end of stream and empty at it.
     */
    protected String lookAhead(int numberOfChars) {
        try {
            mark(numberOfChars);

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < numberOfChars; i++) {
                int nextChar = reader.read();
                if (nextChar == -1)
                    break;

                sb.append((char)nextChar);
            }

            reset();
            return sb.toString();
        } catch (IOException e) {
            throw new ParserException("I/O Error while reading character ", e, line, column);
        }
    }

    protected char lookAhead() {
        String c = lookAhead(1);

        if (c.length() == 0) return '\0';

        return c.charAt(0);
    }

    /**
     * Consumes up to and including the first character that appears in c and returns its index in
     * c. It returns -1 once the stream runs out.
     */
    protected int moveAfterAnyOf(String c) {
        int i = -1;
        char ch;

        do {
            ch = next();
            if (ch == '\0')
                return -1;

            i = c.indexOf(ch);
        } while(i == -1);

        return i;
    }

    protected boolean moveAfter(String s) {
        StringBuffer buffer = new StringBuffer();
        int sLength = s.length();

        for (;;) {
            char ch = next();
            if (ch == '\0') break;

            buffer.append(ch);

            if (buffer.length() != sLength) continue;  //buffer has not reached s's length yet
            if (buffer.toString().equals(s)) return true;

            //reduce buffer and start again
            buffer.deleteCharAt(0);
        }

        return false;
    }

    /**
     * The mismatched character has already been consumed when the exception is thrown, and it
     * shows as '\0' at end of stream.
     */
    protected void consume(char ch) {
        char next = nextSignificant(true);

        if (next != ch)
            throw new ParserException("Expected '" + ch + "' but read '" + next + "' instead. ", line, column);
    }

    /**
     * Each character goes through consume, so whitespace or comments between them are accepted:
     * "tr ue" satisfies "true".
     */
    protected void consumeSequence(String s) {
        for (int i = 0; i < s.length(); i++) {
            consume(s.charAt(i));
        }
    }

    protected void mark(int nLookAhead) {
        try {
            reader.mark(MAX_NONSIGNIFICANT_SIZE);
            savedLine = line;
            savedCol = column;
        } catch (IOException e) {
            throw new ParserException("Could set a lookahead buffer of " + MAX_NONSIGNIFICANT_SIZE + " characters", e, line, column);
        }
    }

    /**
     * Rewinds the reader to the last mark and restores the counters saved with it.
     */
    protected void reset() {
        try {
            reader.reset();
            line = savedLine;
            column = savedCol;
        } catch (IOException e) {
            throw new ParserException("Couldn't reset the stream position", e, line, column);
        }
    }

    protected void skipIgnorable() {
        nextSignificantLoop: for (;;) {
            String ahead = lookAhead(2);
            char ch = ahead.length() > 0 ? ahead.charAt(0) : '\0';
            char nextch = ahead.length() > 1 ? ahead.charAt(1) : '\0';
            // This reset returns to the position the peek just marked, so nothing moves.
            if (ch == '\0') {
                reset();
                break;
            }

            switch(ch) {
                case ' ':
                case '\n':
                case '\t':
                case '\f':
                case '\r':
                    next();
                    continue;
                case '/':
                    switch(nextch) {
                    case '*':
                        //consume the pattern /* and then traverse until you find */
                        next();
                        next();
                        if (!moveAfter("*/")) break nextSignificantLoop;
                        continue;

                    case '/':
                        //consume the pattern // and then traverse until you find \n or EOF
                        next();
                        next();
                        if (moveAfterAnyOf("\n") == -1) break nextSignificantLoop;
                        continue;
                    }
                    break nextSignificantLoop; // abort loop: fell on a '/' but not a comment char
            }

            break;
        }
    }

    /**
     * Returns the next character that is neither whitespace nor inside a comment, or '\0' at end
     * of stream. With consume false the stream is marked first and reset before returning, so the
     * call is only a peek, provided the skipped text fits within MAX_NONSIGNIFICANT_SIZE.
     */
    protected char nextSignificant(boolean consume) {
        if (!consume) mark(MAX_NONSIGNIFICANT_SIZE);

        nextSignificantLoop: for (;;) {
            char ch = next();
            if (ch == '\0') break;

            switch(ch) {
                case ' ':
                case '\n':
                case '\t':
                case '\f':
                case '\r':
                    continue;
                case '/':
                    // In consume mode the character after '/' is only peeked, so a lone '/'
                    // returns with its successor unread. In peek mode it is read, because the
                    // reset below rewinds anyway.
                    char followingC = consume ? lookAhead() : next();
                    switch (followingC) {
                        case '*':
                            //consume the pattern /* and then traverse until you find */
                            if (!moveAfter("*/")) {
                                if (!consume) reset();
                                return '\0';
                            }
                            continue;

                        case '/':
                            //consume the pattern // and then traverse until you find \n or EOF
                            if (consume) next();
                            if (moveAfterAnyOf("\n") == -1) {
                                if (!consume) reset();
                                return '\0';
                            }
                            continue;
                    }
                    if (!consume) reset();
                    return '/';
                default:
                    if (!consume) reset();
                    return ch;
            }
        }
        reset();
        return '\0';
    }

    public String string(char delim) {
        StringBuffer buffer = new StringBuffer();

        for (;;) {
            char ch = next();
            if (ch == '\0')
                throw new ParserException("Unterimanted string literal", line, column);

            //string acabada
            if (ch == delim) return buffer.toString();

            if (ch == '\n' || ch == '\r')
                throw new ParserException("A string cannot span more than one line ", line, column);

            if (ch < ' ')
                throw new ParserException("Invalid character in string. ", line, column);

            if (ch == '\\') {
                ch = next();
                if (ch == '\0')
                    throw new ParserException("End of stream while parsing escape sequence", line, column);
                switch (ch) {
                    case '\\':
                    case '\'':
                    case '\"':
                    case '/':
                        buffer.append(ch);
                        break;
                    case 'b':
                        buffer.append("\b");
                        break;
                    case 'f':
                        buffer.append("\f");
                        break;
                    case 'n':
                        buffer.append("\n");
                        break;
                    case 'r':
                        buffer.append("\r");
                        break;
                    case 't':
                        buffer.append("\t");
                        break;
                    case 'u':
                        char c1 = next();
                        char c2 = next();
                        char c3 = next();
                        char c4 = next();

                        // This check runs before hex2dec, so a stream ending inside the four
                        // digits reports end of stream rather than a bad digit.
                        if ((c1 == 0) || (c2 == 0) || (c3 == 0) || c4 == 0)
                            throw new ParserException("Invalid escape sequence. End of stream. Four hexadecimal digits expected after \\u", line, column);

                        int decimal = (hex2dec(c1) << 12) + (hex2dec(c2) << 8) + (hex2dec(c3) << 4) + hex2dec(c4);

                        buffer.append((char)decimal);
                        break;
                    default:
                        throw new ParserException("Invalid escape sequence. [" + ch + "] found, but only t,f,n,r,b, \\,\',\" and u are valid", line, column);
                }
                continue;
            }

            buffer.append(ch);
        }
    }

    /**
     * Either quote may open the literal, and only the same quote closes it, so 'a"b' yields a"b.
     */
    public String string() {
        char ch = nextSignificant(true);
        if ((ch != '\'')  && (ch != '\"'))
            throw new ParserException("String delimiter (' or \") expected, but [" + ch + "] found", line, column);

        return string(ch);
    }

    /**
     * Only radices 2, 8, 10 and 16 are recognised; any other radix rejects every character.
     */
    public static boolean isValidDigit(char ch, int radix) {
        switch (radix) {
            case 2:
                if (ch == '0' || ch == '1') return true;
                break;
            case 8:
                if (ch >= '0' && ch <= '7') return true;
                break;
            case 10:
                if (ch >= '0' && ch <= '9') return true;
                break;
            case 16:
                if (ch >= '0' && ch <= '9') return true;
                if (ch >= 'a' && ch <= 'f') return true;
                if (ch >= 'A' && ch <= 'F') return true;
                break;
        }

        return false;
    }

    /**
     * Peeks two characters and consumes only a recognised prefix, so unsignedInteger starts on a
     * digit. "0.5" stays decimal with nothing consumed, because '.' is not a digit. Only lowercase
     * "0x" selects hexadecimal.
     */
    public int radix() {
        /*
            "0x" prefix        -> hexadecimal (prefix consumed)
            "0" followed by digit -> octal (leading zero consumed)
            anything else      -> decimal
         */

        String nextTwo = lookAhead(2);

        if (nextTwo.equals("0")) return 10;
        if (nextTwo.equals("0x")) {
            next(); next();
            return 16;
        }
        if (nextTwo.startsWith("0") && nextTwo.length() > 1 && Character.isDigit(nextTwo.charAt(1))) {
            next();
            return 8;
        }

        return 10;
    }

    /**
     * No whitespace is skipped before the optional sign.
     */
    public int sign() {
        char ahead = lookAhead();
        if (ahead == '-') {
            next();
            return -1;
        }
        else if (ahead == '+') {
            next();
            return 1;
        }

        return 1; //default to + sign
    }

    /**
     * Requires at least one digit, then keeps reading while the peeked character is valid in the
     * radix. In base 10, "12a" returns "12" and leaves 'a' unread.
     */
    public String unsignedInteger(int radix) {
        StringBuffer digits = new StringBuffer();
        char ch;

        do {
            ch = next();
            switch (radix) {
                case 8:
                    if (ch >= '0' && ch <= '7')
                        digits.append(ch);
                    else
                        throw new ParserException("Invalid octal digit [" + ch + "]", line, column);
                    break;
                case 10:
                    if (ch >= '0' && ch <= '9')
                        digits.append(ch);
                    else
                        throw new ParserException("Invalid decimal digit [" + ch + "]", line, column);
                    break;
                case 16:
                    if (isValidDigit(ch, 16))
                        digits.append(ch);
                    else
                        throw new ParserException("Invalid hex digit [" + ch + "]", line, column);
                    break;

            }
            ch = lookAhead();
        } while (ch != '\0' && isValidDigit(ch, radix));

        return digits.toString();
    }

    /**
     * Builds the literal as text and converts it once. Integers become BigInteger in their radix,
     * so "0x1F" gives 31 and "017" gives 15. A value with a fraction or exponent becomes
     * BigDecimal. The sign is applied by negating afterwards, since the digit string never carries
     * it.
     */
    public Number number() {
        //number = sign radix unsignedinteger ("." unsignedinteger)? exponent?

        int sign = sign();
        int radix = radix();
        String value = unsignedInteger(radix);

        char ch = lookAhead();

        // The integer part is already read here, so a non-decimal value followed by one of these
        // characters raises ParserException.
        if ((ch == '.') || (ch == 'e') || (ch == 'E')) {
            //fractions and exponents are only allowed in base 10
            if (radix != 10) throw new ParserException("Decimal values can be specified only using base 10.", line, column);

            if (ch == '.') {
                next();

                String fraction = unsignedInteger(radix);
                value += "." + fraction;

                ch = lookAhead();
                if ((ch != 'e') && (ch != 'E')) {
                    BigDecimal v = new BigDecimal(value);
                    if (sign == -1)
                        v = v.negate();
                    return v;
                }
            }

            // Consumes the 'e' or 'E' that was only peeked above. The exponent is rebuilt with an
            // explicit sign: "-12.5e3" becomes "12.5e+3", which is 12500, and is then negated to
            // -12500.
            ch = next();

            int exponentSign = sign();
            String exponent = unsignedInteger(10);    //the exponent is always read in base 10
            value += "e" + ((exponentSign == 1) ? "+" : "-") + exponent;

            BigDecimal v = new BigDecimal(value);
            if (sign == -1)
                v = v.negate();
            return v;
        }
        else {
            BigInteger v = new BigInteger(value, radix);
            if (sign == -1)
                v = v.negate();

            return v;
        }
    }

    /**
     * Consumes everything left, leaving the reader at end of stream. The counters are put back to
     * where reading began, and the saved position used by reset is overwritten.
     */
    public String getRemainingStream() {
        savedLine = line;
        savedCol = column;

        StringBuffer sb = new StringBuffer();
        char ch;
        while((ch = next()) != '\0')
            sb.append(ch);

        line = savedLine;
        column = savedCol;
        return sb.toString();
    }

    public int getColumn() {
        return column;
    }

    public int getLine() {
        return line;
    }
}
