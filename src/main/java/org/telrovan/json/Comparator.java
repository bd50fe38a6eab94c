package org.telrovan.json;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.telrovan.common.SerializationException;

/**
 * This is an utility class that compares a JSON string against an Object. The
 * compare method will uses reflection to compare every field of the Object
 * against the data retrieved from the JSON values. Handy for testing.
 * 
 */
public class Comparator
{
    /**
     * Compares a Java object against a JSON representation of a data structure.
     * The Object passed must hold all the fields contained in the JSON
     * representation.
     * 
     * @param o the object to compare against
     * @param jsonData the JSON representation of the object to compare
     * @return true if they match, false if they don't
     */
    public static boolean compare(Object o, String jsonData)
    {
        // Only the first JSON value in jsonData is read and compared against o.
        Parser parser = new Parser();
        parser.setInput(jsonData);

        Object value = parser.parse();
        // The instance holds no fields; it only gives access to the private overloads, so a new
        // one per call costs nothing.
        Comparator c = new Comparator();
        return c.compare(o, value);
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(byte[] o, ArrayList<Object> value)
    {
        // Lengths must match first. Each byte is then boxed and passed to compare(Object, Object),
        // so byte 7 against a BigInteger 7 compares 7L with 7L.
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(short[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(int[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(long[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(float[] o, ArrayList<Object> value)
    {
        // Each float is boxed to Float. Against a BigDecimal it is matched by text, so 0.5f
        // matches JSON 0.5 but not JSON 0.50.
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(double[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(boolean[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            // Each boolean is boxed to Boolean, which matches only JSON true or false.
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of primitive types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(char[] o, ArrayList<Object> value)
    {
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            // Each char is boxed to Character, which matches only a one-character JSON string, the
            // form Serializer writes for a char[].
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java array of types with a list of objects.
     * 
     * @param o the array to compare
     * @param value a list of object values
     * @return true if the array and the object list match
     */
    private boolean compare(Object[] o, ArrayList<Object> value)
    {
        // Elements are compared in order and may themselves be arrays, maps or objects.
        if (o.length != value.size())
            return false;
        for (int i = 0; i < value.size(); i++)
        {
            if (!compare(o[i], value.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Compares a Java collection instance with a list of objects.
     * 
     * @param o the collection to compare
     * @param value a list of object values
     * @return true if the collection and the object list match
     */
    private boolean compare(Collection o, ArrayList<Object> value)
    {
        // Elements are matched in the collection's iteration order, so the JSON array must follow
        // that order. The size check comes before the loop so value.get(i) never runs past the
        // list.
        Iterator it = o.iterator();

        if (o.size() != value.size())
            return false;
        int i = 0;
        while (it.hasNext())
        {
            if (!compare(it.next(), value.get(i)))
                return false;
            i++;
        }
        return true;
    }

    /**
     * Compare a java object against a value obtained from the parser.
     * 
     * @param o the object
     * @param value the value returned by the parser
     * @return true if the object and the value matches
     */
    private boolean compare(Object o, Object value)
    {
        // A JSON null matches only a null object.
        if (value == null)
        {
            if (o == null)
                return true;
            else
                return false;
        }
        else
        {
            if (value instanceof Boolean)
            {
                // A boolean field arrives here already boxed by Field.get, so primitive and
                // Boolean fields are handled alike.
                if ((o instanceof Boolean) && (value.equals(o)))
                    return true;
                else
                    return false;
            }
            else
            {
                if (value instanceof BigInteger)
                {
                    // could be numeric types, so let's treat them in an
                    // especial way
                    if (o instanceof BigInteger)
                    {
                        // same type
                        return value.equals(o);
                    }
                    else
                    {
                        // BigInteger and BigDecimal are matched by text, so BigDecimal 3 matches
                        // JSON 3 while BigDecimal 3.0 does not.
                        if (o instanceof BigDecimal)
                        {
                            // just compare string representations
                            return value.toString().equals(o.toString());
                        }
                        else
                        // compare by converting to long
                        if (o instanceof Number)
                        {
                            // Other Number types are compared as longs, e.g. an Integer, Short,
                            // Byte or Long field holding 42 matches JSON 42.
                            return ((Number) o).longValue() == ((BigInteger) value).longValue();
                        }
                        else
                            return false;
                    }
                }
                else
                {
                    if (value instanceof BigDecimal)
                    {
                        // could be numeric types, so let's treat them in an
                        // especial way
                        if ((o instanceof BigInteger) || (o instanceof BigDecimal))
                        {
                            // same type
                            return value.equals(o);
                        }
                        else
                        {
                            // Float, Double and the other Numbers are matched by their toString
                            // text. A Double 1.5 prints 1.5 and matches JSON 1.5, while JSON 1.50
                            // does not.
                            if (o instanceof Number)
                            {
                                // compare String representations
                                return value.toString().equals(o.toString());
                            }
                            else
                                return false;
                        }
                    }
                    else
                    {
                        if (value instanceof String)
                        {
                            String strValue = (String) value;
                            // A StringBuffer is matched by its content, the same way Serializer
                            // writes it.
                            if ((o instanceof String) || (o instanceof StringBuffer))
                            {
                                return o.toString().equals(strValue);
                            }
                            else
                            {
                                // A Character matches only a one-character string, e.g. 'x'
                                // against JSON "x".
                                if ((strValue.length() == 1) && (o instanceof Character))
                                {
                                    if (strValue.charAt(0) == ((Character) o).charValue())
                                        return true;
                                    else
                                        return false;
                                }
                                return false;
                            }
                        }
                        else
                        {
                            if (value instanceof ArrayList)
                            {
                                // Primitive arrays need their own overloads because an int[] is
                                // not an Object[]. A JSON array matches any Java array or
                                // Collection, but no other type.
                                ArrayList<Object> list = (ArrayList<Object>) value;
                                // dealing with arrays
                                if (o instanceof byte[])
                                    return compare((byte[]) o, list);
                                else
                                {
                                    if (o instanceof short[])
                                        return compare((short[]) o, list);
                                    else
                                    {
                                        if (o instanceof int[])
                                            return compare((int[]) o, list);
                                        else
                                        {
                                            if (o instanceof long[])
                                                return compare((long[]) o, list);
                                            else
                                            {
                                                if (o instanceof float[])
                                                    return compare((float[]) o, list);
                                                else
                                                {
                                                    if (o instanceof double[])
                                                        return compare((double[]) o, list);
                                                    else
                                                    {
                                                        if (o instanceof boolean[])
                                                            return compare((boolean[]) o, list);
                                                        else
                                                        {
                                                            if (o instanceof char[])
                                                                return compare((char[]) o, list);
                                                            else
                                                            {
                                                                if (o instanceof Object[])
                                                                    return compare((Object[]) o,
                                                                            list);
                                                                else
                                                                    if (o instanceof Collection)
                                                                        return compare(
                                                                                (Collection) o, list);
                                                                    else
                                                                        return false;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (value instanceof ValueMap)
                                {
                                    ValueMap map = (ValueMap) value;
                                    Iterator iterator = map.keySet().iterator();

                                    // iterate through all the objects in the
                                    // map
                                    while (iterator.hasNext())
                                    {
                                        String key = (String) iterator.next();
                                        Object mapValue = map.get(key);

                                        // a map holds its values under keys, not
                                        // in fields
                                        if (o instanceof Map)
                                        {
                                            // Map keys are looked up with the JSON key as a
                                            // String, so a map with non-String keys never matches.
                                            // Keys present only in the map are not checked.
                                            if (((Map) o).containsKey(key)
                                                    && compare(((Map) o).get(key), mapValue))
                                                continue;
                                            return false;
                                        }

                                        // let's compare with the object values
                                        Field fld = ReflectUtil.findField(o, key);
                                        // Only the JSON keys are checked. Fields of o that the
                                        // JSON lacks are ignored, but a JSON key with no field of
                                        // that name anywhere in the class hierarchy fails the
                                        // match.
                                        if (fld == null)
                                            return false;
                                        try
                                        {
                                            // Private and protected fields are read too, which
                                            // needs setAccessible before get.
                                            fld.setAccessible(true);

                                            Object fieldValue = fld.get(o);
                                            if (compare(fieldValue, mapValue))
                                                continue;
                                            else
                                                return false;
                                        }
                                        catch (IllegalAccessException ex)
                                        {
                                            throw new SerializationException(
                                                    "Could not access value of field " + key
                                                            + " for " + o);
                                        }
                                    }
                                    // Reached once every JSON key has matched, so an empty JSON
                                    // object matches any o.
                                    return true;
                                }
                                else
                                {
                                    // Any parser value other than null, Boolean, BigInteger,
                                    // BigDecimal, String, ArrayList or ValueMap is reported as an
                                    // exception rather than as a mismatch.
                                    throw new SerializationException(
                                            "Unknown value returned by parser "
                                                    + value.getClass().getName() + " " + value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
