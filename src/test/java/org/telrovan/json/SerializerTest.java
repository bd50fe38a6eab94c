/*
 * Checks the text Serializer produces with its defaults and with each option changed. By default,
 * object field names are written unquoted, map keys are quoted, strings use double quotes, and
 * output is compact. Private and protected fields are included, while transient, static and final
 * ones are skipped. Instance setters configure a Serializer before serialize, and getResult
 * returns the text.
 */
package org.telrovan.json;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializerTest
{
    /**
     * Each field differs in access or modifiers, so the output shows which ones each option keeps.
     */
    public static class Person implements Serializable
    {
        private String name = "Ann \"A\"";
        protected int age = 30;
        public transient int cache = 7;
        public static int count = 1;
        public final int id = 5;
        public double[] scores = { 1.5, 2.0 };
        public List<String> tags = new ArrayList<String>(Arrays.asList("x", "y"));
        public Object helper = new Object();
        public Person friend;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }

    public enum Size { SMALL }

    public static class Failure extends Exception
    {
        public int code = 3;
    }

    @Test
    public void serializesWithTheDefaults()
    {
        // cache (transient), count (static) and id (final) are absent. A plain Object prints as
        // {}, and the null friend as null.
        assertEquals("{name:\"Ann \\\"A\\\"\",age:30,scores:[1.5,2.0],tags:[\"x\",\"y\"],helper:{},friend:null}",
                Serializer.serializeObject(new Person()));

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("size", Size.SMALL);
        map.put("when", new Date(0));
        map.put("failure", new Failure());
        // An enum is written as its name and a Date as its toString text. The exception
        // contributes only its own code field.
        assertEquals("{\"size\":\"SMALL\",\"when\":\"" + new Date(0) + "\",\"failure\":{code:3}}",
                Serializer.serializeObject(map));
    }

    @Test
    public void followsItsOptions()
    {
        Serializer s = new Serializer();
        s.setCompact(false);
        s.setStrict(true);
        s.setStringDelimiter('\'');
        s.setExportPrivateFields(false);
        s.setExportProtectedFields(false);
        s.setExportTransientFields(true);
        s.setExportNonSerializable(false);
        s.serialize(new Person());
        // Strict quotes the keys, and non-compact puts each entry on its own tab-indented line.
        // The private name and protected age drop out, the transient cache now appears, and helper
        // and friend are left out.
        assertEquals("{\n\t'cache':7,\n\t'scores':[1.5,2.0],\n\t'tags':['x','y']\n}", s.getResult());

        s = new Serializer();
        // With accessors on, only name, which has getName, is written.
        s.setExportAccessors(true);
        s.serialize(new Person());
        assertEquals("{name:\"Ann \\\"A\\\"\"}", s.getResult());

        s = new Serializer();
        s.setExportNonSerializable(false);
        // A bare Object still yields an empty object rather than nothing.
        s.serialize(new Object());
        assertEquals("{}", s.getResult());
    }

    @Test
    public void escapesTheStringDelimiterInUse()
    {
        Serializer s = new Serializer();
        s.setStringDelimiter('\'');
        s.serialize("it's");
        // Only the delimiter in use is escaped, and Parser reads the result back.
        assertEquals("'it\\'s'", s.getResult());
        assertEquals("it's", Parser.parse(s.getResult()));

        // Under the default double quote, the apostrophe stays unescaped.
        assertEquals("\"it's\"", Serializer.serializeObject("it's"));
    }
}
