/*
 * Checks that Comparator.compare matches an object's fields against relaxed JSON text. The result
 * is true when every key names a field whose value equals the JSON value, even if other fields go
 * unlisted. Arrays, lists and maps are compared entry by entry.
 */
package org.telrovan.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ComparatorTest
{
    /**
     * Fields mix private and package access, primitives, an array, a list, a map and a null
     * reference, so one instance covers each kind of comparison.
     */
    public static class Item
    {
        private String name = "pen";
        int count = 3;
        double price = 1.5;
        char code = 'p';
        boolean sold;
        int[] sizes = { 1, 2 };
        List<String> tags = Arrays.asList("a", "b");
        Map<String, Integer> stock = Collections.singletonMap("red", 2);
        Item part;
    }

    @Test
    public void comparesAnObjectAgainstJson()
    {
        assertTrue(Comparator.compare(new Item(), "{name: 'pen', count: 3, price: 1.5, code: 'p', sold: false,"
                + " sizes: [1, 2], tags: ['a', 'b'], part: null}"));
        // Fields left out of the JSON, here everything but count, are not checked.
        assertTrue(Comparator.compare(new Item(), "{count: 3}"));
        assertTrue(Comparator.compare(new Item(), "{stock: {red: 2}}"));

        assertFalse(Comparator.compare(new Item(), "{count: 4}"));
        assertFalse(Comparator.compare(new Item(), "{price: 2.5}"));
        assertFalse(Comparator.compare(new Item(), "{name: 'cap'}"));
        assertFalse(Comparator.compare(new Item(), "{sold: true}"));
        assertFalse(Comparator.compare(new Item(), "{sizes: [1, 2, 3]}"));
        assertFalse(Comparator.compare(new Item(), "{tags: ['a', 'c']}"));
        // A key with no matching field gives false rather than an exception.
        assertFalse(Comparator.compare(new Item(), "{missing: 1}"));
        assertFalse(Comparator.compare(new Item(), "{stock: {red: 3}}"));
        // Map keys must match as well as map values.
        assertFalse(Comparator.compare(new Item(), "{stock: {blue: 2}}"));
    }
}
