/*
 * Exercises Parser on a relaxed JSON dialect. Objects come back as ValueMap, arrays as ArrayList,
 * integers as BigInteger and decimals as BigDecimal. Input can come from a string, a stream or a
 * Reader. Malformed input raises ParserException, whose line and column are 1-based and point at
 * the offending character.
 */
package org.telrovan.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.telrovan.common.ParserException;

public class ParserTest
{
    @Test
    public void parsesTheRelaxedDialect()
    {
        // One input mixes single and double quotes, an escaped delimiter, a unicode escape, an
        // unquoted key, line and block comments, hex and leading-zero numbers, an exponent, and a
        // trailing comma before ']'.
        ValueMap map = (ValueMap) Parser.parse("{ 'text': 'it\\'s \\u0041\\n', // line comment\n"
                + " \"list\": [0x1F, 010, -2.5e3, 0.5, 0, true, false, null,], /* block */ empty: {} }");

        assertEquals("it's A\n", map.get("text"));
        assertTrue(map.get("list") instanceof ArrayList);
        // 0x1F reads as 31 and 010 as 8. The decimal keeps its written form "-2.5e3" because
        // BigDecimal equality compares scale.
        assertEquals(Arrays.asList(BigInteger.valueOf(31), BigInteger.valueOf(8), new BigDecimal("-2.5e3"),
                new BigDecimal("0.5"), BigInteger.ZERO, true, false, null), map.get("list"));
        assertEquals(new ValueMap(), map.get("empty"));
        // Three entries shows that the comments added no keys.
        assertEquals(3, map.size());
    }

    @Test
    public void emptyObjectsAndTrailingCommasCloseOnlyTheirOwnObject()
    {
        // Each empty inner object must close only itself, or "after" would land in the wrong map.
        ValueMap map = (ValueMap) Parser.parse("{\"outer\": {\"inner\": {}}, \"after\": true}");
        assertEquals("{inner={}}", map.get("outer").toString());
        assertEquals(true, map.get("after"));

        assertEquals("[{}]", Parser.parse("[{}]").toString());

        map = (ValueMap) Parser.parse("{'a': [ {a: 1,} ], b: 2}");
        assertEquals("[{a=1}]", map.get("a").toString());
        assertEquals(BigInteger.valueOf(2), map.get("b"));
    }

    @Test
    public void readsStreamsAndReadersThatCannotMark() throws Exception
    {
        // One Parser is reused, and each setInput replaces the previous source.
        Parser parser = new Parser();
        parser.setInput(new ByteArrayInputStream("{\"a\": [1, 2]}".getBytes("UTF-8")));
        assertEquals("{a=[1, 2]}", parser.parse().toString());

        parser.setInput(new ByteArrayInputStream("['\u00e9']".getBytes("UTF-8")), "UTF-8");
        assertEquals("[\u00e9]", parser.parse().toString());

        // InputStreamReader reports no mark support, so parsing must not depend on mark and reset.
        parser.setInput(new InputStreamReader(new ByteArrayInputStream("{b: 'c'}".getBytes("UTF-8"))));
        assertEquals("{b=c}", parser.parse().toString());
    }

    @Test
    public void malformedInputReportsLineAndColumn()
    {
        assertError("{a: 1,\n b 2}", ": expected", 2, 4);
        assertError("[1 2]", ", expected", 1, 4);
        assertError("[1,\n 'abc", "Unterimanted string", 2, 6);
        assertError("['\\q']", "Invalid escape", 1, 4);
        // The error points at the second 'a', column 8.
        assertError("{a: 1, a: 2}", "Duplicated identifier", 1, 8);
        assertError("[1,\n\n  @]", "Invalid decimal digit", 3, 3);
        // Column 3 is the first digit after the hex prefix.
        assertError("0x1.5", "only using base 10", 1, 3);
    }

    /**
     * Checks both a message substring and the exact position.
     */
    private void assertError(String json, String message, int line, int column)
    {
        ParserException e = assertThrows(ParserException.class, () -> Parser.parse(json));
        assertTrue(e.getMessage(), e.getMessage().contains(message));
        assertEquals(line, e.getLine());
        assertEquals(column, e.getColumn());
    }
}
