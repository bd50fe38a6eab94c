/*
 * Checks that Updater fills an existing object's fields from relaxed JSON, converting each parsed
 * value to the field's declared type. The static update works with default options. An instance
 * takes setters that drop fields by modifier or restrict writes to setter methods, and its assign
 * then does the work. A value of the wrong kind raises AssignmentException, and a number beyond
 * the field's range raises ValueOutOfBoundsException. An unknown field, a final field, or an array
 * at the root raises JSONException.
 */
package org.telrovan.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.telrovan.common.AssignmentException;
import org.telrovan.common.JSONException;
import org.telrovan.common.ValueOutOfBoundsException;

public class UpdaterTest
{
    /**
     * Covers every primitive, a boxed type, string-like types, big numbers, typed and Object
     * arrays, collection interfaces and a concrete list, a map, a nested Target, and transient,
     * final and setter-only fields.
     */
    public static class Target
    {
        private int number;
        protected byte small;
        short shortValue;
        long longValue;
        float floatValue;
        double doubleValue;
        boolean flag;
        char letter;
        String text;
        StringBuffer buffer;
        BigInteger big;
        BigDecimal decimal;
        /**
         * Starts at 1 so that assigning null is visible.
         */
        Integer boxed = 1;
        int[] ints;
        char[] chars;
        String[] strings;
        boolean[] bools;
        BigInteger[] bigs;
        BigDecimal[] decimals;
        Object[] objects;
        List<Object> list;
        Set<Object> set;
        LinkedList<Object> linked;
        Map<String, Object> map;
        Target child;
        transient int temporary;
        final int fixed = 0;
        private int accessed;

        public void setAccessed(int accessed)
        {
            this.accessed = accessed;
        }
    }

    @Test
    public void updatesFieldsOfManyTypes()
    {
        Target t = new Target();
        // Conversions to note: 12.9 into BigInteger gives 12, integer 3 fills a BigDecimal, 2
        // fills a double, 'buf' fills a StringBuffer, and child gets a new Target holding text
        // 'c'.
        Updater.update(t, "{number: 7, small: -5, shortValue: 300, longValue: 123456789012, floatValue: 1.25,"
                + " doubleValue: 2, flag: true, letter: 'k', text: 'hi', buffer: 'buf', big: 12.9, decimal: 3,"
                + " boxed: null, ints: [1, 2], chars: ['a', 'b'], strings: ['p'], bools: [true, false],"
                + " objects: [1, 'x'], list: [1], set: ['s'], linked: [2], map: {k: 'v'}, child: {text: 'c'}}");

        assertEquals(7, t.number);
        assertEquals(-5, t.small);
        assertEquals(300, t.shortValue);
        assertEquals(123456789012L, t.longValue);
        assertEquals(1.25f, t.floatValue, 0);
        assertEquals(2.0, t.doubleValue, 0);
        assertEquals(true, t.flag);
        assertEquals('k', t.letter);
        assertEquals("hi", t.text);
        assertEquals("buf", t.buffer.toString());
        assertEquals(BigInteger.valueOf(12), t.big);
        assertEquals(new BigDecimal(3), t.decimal);
        assertEquals(null, t.boxed);
        assertArrayEquals(new int[] { 1, 2 }, t.ints);
        assertArrayEquals(new char[] { 'a', 'b' }, t.chars);
        assertArrayEquals(new String[] { "p" }, t.strings);
        assertArrayEquals(new boolean[] { true, false }, t.bools);
        // Object[] keeps parsed types, so 1 stays a BigInteger.
        assertArrayEquals(new Object[] { BigInteger.ONE, "x" }, t.objects);
        assertEquals(Arrays.asList(BigInteger.ONE), t.list);
        // A Set-typed field receives a set equal to a HashSet of the values.
        assertEquals(new HashSet<Object>(Arrays.asList("s")), t.set);
        assertEquals(Arrays.asList(BigInteger.valueOf(2)), t.linked);
        assertEquals("v", t.map.get("k"));
        assertEquals("c", t.child.text);
    }

    @Test
    public void skipsFieldsThatItsOptionsLeaveOut()
    {
        Updater u = new Updater();
        u.setUpdatePrivateFields(false);
        u.setUpdateProtectedFields(false);
        u.setUpdateTransientFields(false);
        Target t = new Target();
        // number (private), small (protected) and temporary (transient) stay 0, while the
        // package-private text is updated.
        u.assign(t, "{number: 1, small: 2, temporary: 3, text: 'yes'}");
        assertEquals(0, t.number);
        assertEquals(0, t.small);
        assertEquals(0, t.temporary);
        assertEquals("yes", t.text);

        u = new Updater();
        // The same t is reused. accessed is written through setAccessed, and text has no setter,
        // so it keeps "yes".
        u.setUpdateOnlyAccessors(true);
        u.assign(t, "{accessed: 4, text: 'no'}");
        assertEquals(4, t.accessed);
        assertEquals("yes", t.text);
    }

    @Test
    public void bigNumberArraysTakeIntegersAndDecimalsMixed()
    {
        Target t = new Target();
        // BigInteger elements drop the fraction, 4.7 giving 4, and integers fill BigDecimal
        // elements.
        Updater.update(t, "{bigs: [3, 4.7], decimals: [1.5, 2]}");
        assertArrayEquals(new BigInteger[] { BigInteger.valueOf(3), BigInteger.valueOf(4) }, t.bigs);
        assertArrayEquals(new BigDecimal[] { new BigDecimal("1.5"), new BigDecimal(2) }, t.decimals);

        // The element order is swapped to show that the first element's type does not decide the
        // conversion.
        Updater.update(t, "{bigs: [3.5, 4], decimals: [3, 4.5]}");
        assertArrayEquals(new BigInteger[] { BigInteger.valueOf(3), BigInteger.valueOf(4) }, t.bigs);
        assertArrayEquals(new BigDecimal[] { new BigDecimal(3), new BigDecimal("4.5") }, t.decimals);
    }

    @Test
    public void throwsOnWhatDoesNotFit()
    {
        fails(AssignmentException.class, "{text: 1}");
        // null fails for primitive int but works for the boxed field above.
        fails(AssignmentException.class, "{number: null}");
        fails(AssignmentException.class, "{ints: [1, 'a']}");
        fails(AssignmentException.class, "{number: {}}");
        // byte holds at most 127, and 3000000000 exceeds int's maximum of 2147483647.
        fails(ValueOutOfBoundsException.class, "{small: 128}");
        fails(ValueOutOfBoundsException.class, "{ints: [1, 3000000000]}");
        fails(JSONException.class, "{missing: 1}");
        fails(JSONException.class, "{fixed: 1}");
        fails(JSONException.class, "[1]");
    }

    private void fails(Class<? extends Throwable> expected, String json)
    {
        // Each case gets a fresh Target. Comparing exact classes means a subclass of the expected
        // exception does not pass.
        Throwable e = assertThrows(json, Throwable.class, () -> Updater.update(new Target(), json));
        assertEquals(json, expected, e.getClass());
    }
}
