package org.telrovan.json;

import java.util.ArrayList;

import org.telrovan.common.GenericParser;
import org.telrovan.common.ParserException;

/**
 * This class contains the base parsing procedures for dealing with common
 * JSON structures. Most of this code is common in every JSON implementation,
 * but some dialects differ slightly in their specifications, hence this class
 * cannot be used to parse every JSON dialect.
 * 
 */
public class Parser extends GenericParser
{
    /**
     * Get an identifier from the input. The identifier may be surrounded by
     * single or double quotes.
     * 
     * @return the identifier read
     */
    public String identifier()
    {
        skipIgnorable();

        StringBuffer sb = new StringBuffer();

        // the identifier may be quoted
        boolean strictIdentifier = false;
        char delim = lookAhead();
        if (delim == '\'' || delim == '"')
        {
            strictIdentifier = true;
            // consume the delimiter
            next();
        }

        while (true)
        {
            char c = lookAhead();
            // lookAhead gives 0 at end of input. An empty name at that point is an error; a
            // non-empty one is returned.
            if (c == 0)
            {
                if (sb.length() == 0)
                    throw new ParserException("Identifier expected, but end of "
                            + "stream reached", getLine(), getColumn());
                else
                    return sb.toString();
            }
            else
            {
                // The first non-identifier character ends the name and is left unread unless it is
                // the closing quote, e.g. in a:1 the name a stops at the colon.
                if (!Character.isUnicodeIdentifierPart(c))
                {
                    // identifiers cannot have whitespaces inside, otherwise a
                    // string is really need for this purpose, and we know that
                    // it is a string by the " or '.
                    // a quoted identifier must be closed by its delimiter
                    if (strictIdentifier)
                        consume(delim);
                    return sb.toString();
                }
                next();
                // Only a letter or _ may start a name; later characters may also be digits, so a1
                // is accepted and 1a is rejected.
                if (sb.length() == 0)
                {
                    // the first character must be a letter or _
                    if (!(Character.isLetter(c) || (c == '_')))
                        throw new ParserException("An identifier must start "
                                + "with a letter, but [" + c + "] was found",
                                getLine(), getColumn());
                }
                sb.append(c);
            }
        }
    }

    /**
     * When an array is found in an input stream, we do know that all the
     * characters from [ until ] should be consumed by this parsing procedure.
     * This is a safe statement since we cannot find invalid [] constructs
     * inside the identifiers or strings since all of them are semantically
     * correct text constructs.
     * 
     * @return the array holding all values found
     */
    public ArrayList<Object> array()
    {
        ArrayList<Object> data = new ArrayList<Object>();

        while (true)
        {
            // we advance until we find the first character of the array which
            // is not a whitespace or start of a comment
            char c = nextSignificant(false);

            // a closing array was found
            if (c == ']')
            {
                // The boolean argument of nextSignificant selects whether the found character is
                // consumed: false only peeks, true moves past it. The ] was only peeked, so it is
                // consumed here. This check runs before each element, so an empty array and a
                // trailing comma, as in [1,], are both accepted.
                nextSignificant(true);
                return data;
            }

            // it is a value, so let's parse the object found
            Object value = value();
            data.add(value);

            // after an object an internal element could be found or the array
            // could be closed
            c = nextSignificant(true);
            // nextSignificant(true) has already consumed the separator, so ] returns at once and ,
            // goes on to the next element.
            switch (c)
            {
                case 0:
                    throw new ParserException(
                            "Unterminated array. } expected but end of stream "
                                    + "was reached", getLine(), getColumn());
                case ']':
                    return data;
                case ',':
                    // consume the , and let's process the array contents
                    break;
                default:
                    throw new ParserException(", expected but [" + c
                            + "] found", getLine(), getColumn());
            }
        }
    }

    /**
     * Read an object. Every object is delimited by an open { and a } close,
     * and inside them we have any number of key: value pairs separated by
     * comma.
     * 
     * @return the object or value map constructed
     */
    public Object object()
    {
        ValueMap map = new ValueMap();

        while (true)
        {
            // the character { was already consumed, and we advance to the
            // first character expected
            char c = nextSignificant(false);
            // Checked before each key, so {} and a trailing comma such as {a:1,} are both
            // accepted.
            if (c == '}')
            {
                nextSignificant(true);
                return map;
            }

            // read the key identifier
            String id = identifier();
            // A repeated key fails the parse instead of overwriting the earlier value.
            if (map.containsKey(id))
            {
                throw new ParserException("Duplicated identifier name " + id,
                        getLine(), getColumn());
            }

            // skip any whitespace/comment that may occur
            c = nextSignificant(true);

            if (c != ':')
                throw new ParserException(": expected but [" + c + "] found",
                        getLine(), getColumn());

            // it is a value, so let's parse the object found
            Object value = value();
            map.put(id, value);

            c = nextSignificant(true);
            if (c == '}')
                return map;
            if (c != ',')
                throw new ParserException(", expected, but [" + c + "] found",
                        getLine(), getColumn());
        }
    }

    /**
     * Reads a single value: a string, an array, an object (returned as a
     * ValueMap), true, false, null or a number.
     * 
     * @return the JSON in its Java representation
     */
    public Object value()
    {
        // consume all the whitespaces and comments at the start and check what
        // we have found!
        skipIgnorable();

        // Only peeks; each branch below consumes what it needs.
        char c = nextSignificant(false);

        switch (c)
        {
            // Strings may use either quote, and string(c) is given the opening one so it can find
            // the matching close.
            case '\'':
            case '"':
                // delegate to the string function, but the parser cursor must
                // be after the " or ' found
                next();
                return string(c);
            case 't':
                consumeSequence("true");
                return Boolean.TRUE;
            case 'f':
                consumeSequence("false");
                return Boolean.FALSE;
            case 'n':
                consumeSequence("null");
                // A JSON null becomes a Java null, which array() and object() store like any other
                // value.
                return null;
            case '{':
                // we consume the { and continue parsing on it
                next();
                // delegate to object which will consume the } at the end
                return object();
            case '[':
                // we consume the [ and continue parsing on it
                next();
                // delegate to array and consume the ] at the end
                return array();
        }
        // Every other character, including end of input, is handed to number().
        return number();
    }

    /**
     * Parses the JSON string and return its Java representation.
     * 
     * @return the JSON string parsed
     */
    public Object parse()
    {
        return value();
    }

    /**
     * A facility to get a value object using the static method.
     * 
     * @param input the JSON string to parse
     * @return the Java representation
     */
    public static Object parse(String input)
    {
        Parser p = new Parser();
        p.setInput(input);
        return p.parse();
    }
}
