package org.telrovan.json;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.telrovan.common.SerializationException;

/**
 * The JSon serializer. It serializes Java objects to JSon based on reflection.
 * Any serializable float or double is printed using it's toString() value, so
 * NaN and infinities might not result on valid JSON values.
 * 
 */
public class Serializer
{
    /**
     * when set, field names are surrounded by the string delimiter
     */
    private boolean strict                   = false;
    /**
     * A flag for exporting private fields along with the protected and public
     * ones
     */
    private boolean exportPrivateFields      = true;
    private boolean exportProtectedFields    = true;
    private boolean exportAccessors          = false;
    private boolean exportTransientFields    = false;
    private boolean exportNonSerializable    = true;
    private boolean compact                  = false;
    /** current level of indentation */
    private int     indentLevel              = 0;
    /**
     * the start/ending character for strings. JSON default is quotes but this
     * flag enables changing to ' 
     */
    private char    stringDelimiter;

    /** where the serialized data is to be stored */
    private StringBuffer buffer;

    /**
     * Construct the JSon serializer using the default export options.
     */
    public Serializer()
    {
        clear();
        // Runs after clear and turns compact on, so a new serializer writes no line breaks until
        // setCompact(false) is called. It is also the only place the " delimiter is set.
        resetToDefaults();
    }

    /**
     * Serialize the given object using all the defaults
     * 
     * @param o the object to serialize
     * @return the json string of the serialization result
     */
    public static String serializeObject(Object o)
    {
        Serializer s = new Serializer();
        s.serialize(o);
        return s.getResult();
    }

    /**
     * To restore all the parameters. Call this method if you want to reuse this
     * serializer without the options set previously
     */
    public void resetToDefaults()
    {
        // The buffer is left as it is; clear empties it.
        compact = true;
        exportNonSerializable = true;
        exportTransientFields = false;
        exportAccessors = false;
        exportProtectedFields = true;
        exportPrivateFields = true;
        strict = false;
        stringDelimiter = '"';
    }

    /**
     * Print the argument into the buffer.
     * 
     * @param arg the String to append
     */
    protected void print(String arg)
    {
        buffer.append(arg);
    }

    /**
     * Print the character into the buffer.
     * 
     * @param arg the character relative to the JSON stream
     */
    protected void print(char arg)
    {
        buffer.append(arg);
    }

    /**
     * Print the argument into the buffer.
     * 
     * @param arg the String to append
     */
    protected void print(int arg)
    {
        buffer.append(arg);
    }

    /**
     * appends the String and adds indentation according to the level and the
     * state of the compact mode
     * 
     * @param arg the string contents
     */
    protected void println(String arg)
    {
        // In non-compact mode the newline is followed by one tab per indentLevel, so callers
        // change indentLevel before calling. At level 1, println(",") writes a comma, a newline
        // and one tab.
        buffer.append(arg);

        if (!compact)
        {
            buffer.append("\n");

            // place the identation according to the level
            for (int i = 0; i < indentLevel; i++)
                buffer.append("\t");
        }
    }

    /**
     * Serialize the Boolean type into the JSON stream
     * 
     * @param data the data to serialize
     */
    public void serialize(Boolean data)
    {
        if (data)
            print("true");
        else
            print("false");
    }

    /**
     * Serialize any String into the stream
     * 
     * @param s the String to serialize
     */
    public void serialize(String s)
    {
        print(stringDelimiter);
        // JSon uses the " as default, but other delimiters such as ' can be
        // used as well

        // escape the data characters and print the string surrounded by the
        // delimiter
        char c;
        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);
            switch (c)
            {
                case '\\':
                    print("\\\\");
                    break;
                // A double quote is always escaped, even when ' is the delimiter. The default
                // branch escapes the delimiter itself, so with ' the text it's becomes 'it\'s'.
                case '\"':
                    print("\\\"");
                    break;
                case '\b':
                    print("\\b");
                    break;
                case '\f':
                    print("\\f");
                    break;
                case '\n':
                    print("\\n");
                    break;
                case '\r':
                    print("\\r");
                    break;
                case '\t':
                    print("\\t");
                    break;
                default:
                    if (c == stringDelimiter)
                        print('\\');
                    print(c);
                    break;
            }
        }
        print(stringDelimiter);
    }

    /**
     * Serialize a char into the JSon stream
     * 
     * @param c the char to serialize
     */
    public void serialize(char c)
    {
        serialize(String.valueOf(c));
    }

    /**
     * Serialize the StringBuffer using it's text value
     * 
     * @param s the StringBuffer to serialize
     */
    public void serialize(StringBuffer s)
    {
        serialize(s.toString());
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(byte[] data)
    {
        // open the array
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            // A byte widens to print(int), so elements are written as numbers such as -1, not as
            // characters.
            print(data[i]);
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(short[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            print(data[i]);
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(char[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            // Each char goes through serialize(char), so {'a','b'} is written as ["a","b"], the
            // form Comparator matches against Character.
            serialize(data[i]);
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(int[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            print(data[i]);
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(long[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            // There is no print(long) overload, so the value is turned into text first. The float
            // and double writers below do the same, which can produce NaN or Infinity.
            print(String.valueOf(data[i]));
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(float[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            print(String.valueOf(data[i]));
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(double[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            print(String.valueOf(data[i]));
        }
        print("]");
    }

    /**
     * Serialiaze an array of primitive types
     * 
     * @param data the data to be serialized
     */
    public void serialize(boolean[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");

            // Boxing to Boolean selects serialize(Boolean) over serialize(Object).
            serialize(data[i]);
        }
        print("]");
    }

    /**
     * Serialize any type based array into the stream.
     * 
     * @param data the arrat to serialize
     */
    public void serialize(Object[] data)
    {
        print("[");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                print(",");
            // The element's static type is Object, so the general dispatcher picks the writer at
            // run time.
            serialize(data[i]);
        }
        print("]");
    }

    /**
     * Serialize any class that extends Collection. THe items will not
     * necessarily hold the same type.
     * 
     * @param data the collection instance to serialize
     */
    public void serialize(Collection data)
    {
        print("[");
        Iterator it = data.iterator();
        int index = 0;
        while (it.hasNext())
        {
            if (index > 0)
                print(",");
            Object o = it.next();
            serialize(o);
            index++;
        }
        print("]");
    }

    /**
     * Serialize any class that implements Map as an object, with its keys
     * written as strings.
     * 
     * @param data the map instance to serialize
     */
    public void serialize(Map data)
    {
        print("{");
        Iterator it = data.entrySet().iterator();
        int index = 0;
        while (it.hasNext())
        {
            if (index > 0)
                print(",");
            Map.Entry entry = (Map.Entry) it.next();
            // Every key is written as a quoted string through String.valueOf, whatever its type
            // and whatever the strict flag; a null key becomes "null".
            serialize(String.valueOf(entry.getKey()));
            print(":");
            serialize(entry.getValue());
            index++;
        }
        print("}");
    }

    /**
     * Serialize any class that extends java.lang.Number
     * 
     * @param data the number to serialize
     */
    public void serialize(Number data)
    {
        // print the number whatever it is, since there is no need for
        // formatting the plain numbers
        print(data.toString());
    }

    /**
     * Returnes true if this field should be serialized or not based on the
     * configuration of this export method
     * 
     * @param data the data that holds the field
     * @param field the field to verify the flags
     * @return true if the field should be exported for the given object
     */
    private boolean isSerializable(Object data, Field field)
    {
        // make the field accessible so its value can be read, skipping the
        // fields of the platform classes that are not open to reflection
        if (!field.trySetAccessible())
            return false;
        // trySetAccessible above has to succeed before any field.get, here and in
        // serialize(Object), because that call is what lets private and protected values be read.
        // Package-private and public fields pass both visibility flags below.
        int modifiers = field.getModifiers();

        if ((Modifier.isPrivate(modifiers)) && (!exportPrivateFields))
            return false;

        if ((Modifier.isProtected(modifiers)) && (!exportProtectedFields))
            return false;

        if ((Modifier.isTransient(modifiers)) && (!exportTransientFields))
            return false;

        // static and final will be ignored
        if ((Modifier.isFinal(modifiers)) || (Modifier.isStatic(modifiers)))
            return false;

        // remove the synthetic generated fields
        if (field.getName().indexOf("$") != -1)
            return false;

        // With accessor export on, a field needs both a public getter (or an is getter for
        // booleans) and a public setter taking its exact type.
        if (exportAccessors)
        {
            // verify that the incoming field has getAccessor and setAccessor
            if ((!ReflectUtil.hasSetAccessor(data, field))
                    || (!ReflectUtil.hasGetAccessor(data, field)))
            {
                return false;
            }
        }

        try
        {
            // unless non-serializable values are exported, skip fields whose
            // value is not Serializable
            if (!exportNonSerializable)
            {
                // A null field value is not Serializable, so null fields are left out while
                // non-serializable export is off.
                Object value = field.get(data);
                if (!(value instanceof Serializable))
                    return false;
            }
        }
        catch (IllegalAccessException error)
        {
            return false;
        }

        return true;
    }

    /**
     * Serialize any valid data into the buffer stream. And processes the
     * contents of the complete Object. A null value is written as null, and
     * when non-serializable export is disabled an object that is not
     * Serializable is written as {}.
     * 
     * @param data the data to serialize
     */
    public void serialize(Object data)
    {
        // A null at any depth, including array elements and field values, is written as null.
        if (data == null)
        {
            print("null");
            return;
        }

        // verify if the given data is a serializable type
        if (!exportNonSerializable)
        {
            // the data is not an instance of Serializable, then we cannot
            // serialize it
            if (!(data instanceof Serializable))
            {
                // Checked before every other type, so with the flag off a non-Serializable
                // collection or map is also written as {}.
                print("{}");
                return;
            }
        }

        // Order matters: scalars first, then primitive arrays, then Collection before Object[] and
        // Map, so a class that is both a Collection and a Map is written as an array.
        if (data instanceof Boolean)
        {
            serialize((Boolean) data);
            return;
        }

        if (data instanceof String)
        {
            // surround the data with the delimiter
            serialize((String) data);
            return;
        }

        if (data instanceof StringBuffer)
        {
            // surround the data with the delimiter
            serialize((StringBuffer) data);
            return;
        }

        if (data instanceof Character)
        {
            serialize(((Character) data).charValue());
            return;
        }

        if (data instanceof Number)
        {
            // print the number whatever it is, since there is no need for
            // formatting the plain numbers
            serialize((Number) data);
            return;
        }

        // we check first for primitive-type arrays!
        if (data instanceof boolean[])
        {
            serialize((boolean[]) data);
            return;
        }

        if (data instanceof byte[])
        {
            serialize((byte[]) data);
            return;
        }

        if (data instanceof char[])
        {
            serialize((char[]) data);
            return;
        }

        if (data instanceof short[])
        {
            serialize((short[]) data);
            return;
        }

        if (data instanceof int[])
        {
            serialize((int[]) data);
            return;
        }

        if (data instanceof long[])
        {
            serialize((long[]) data);
            return;
        }

        if (data instanceof float[])
        {
            serialize((float[]) data);
            return;
        }

        if (data instanceof double[])
        {
            serialize((double[]) data);
            return;
        }

        if (data instanceof Collection)
        {
            serialize((Collection) data);
            return;
        }

        // other type of objects
        if (data instanceof Object[])
        {
            serialize((Object[]) data);
            return;
        }

        if (data instanceof Map)
        {
            serialize((Map) data);
            return;
        }

        if (data instanceof Enum)
        {
            // Enums are written by constant name as a string, not by their fields.
            serialize(((Enum) data).name());
            return;
        }

        // the platform classes, such as dates, are not open to reflection, so
        // their text value is written
        if (data.getClass() != Object.class && !data.getClass().getModule()
                .isOpen(data.getClass().getPackageName(), Serializer.class.getModule()))
        {
            // Classes in the unnamed module are always open, so this only applies to named modules
            // that do not open the package. A plain Object is let through and written as an empty
            // object.
            serialize(data.toString());
            return;
        }

        int index;
        // at this point we process the object, so let's do it with
        // reflection and verify for all the fields
        print("{");
        // indentLevel goes up before the line break so the fields sit one level deeper, and comes
        // down before the closing break so the } lines up with its {. Non-compact {a:1} at top
        // level comes out as {, a newline, a tab, a:1, a newline, and }.
        indentLevel++;
        println("");

        // process all the fields starting from the object's class and going
        // up through its superclasses
        Class c = data.getClass();
        // Fields are walked from the object's own class up to Object, so a name shadowed in a
        // subclass is written once for each declaring class.
        index = 0;
        Object value;
        Field field;
        Field[] fields;
        while (c != null)
        {
            // get the fields declared by the current class
            fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                field = fields[i];
                try
                {
                    // apply all the flags set to select if the field will
                    // be exported or not
                    if (!isSerializable(data, field))
                        continue;

                    // if at least one not-excluded object was serialized,
                    // nothwithstanding in the object's level or parent,
                    // a comma should be printed to separate them.
                    if (index > 0)
                        println(",");

                    // process the field type
                    value = field.get(data);

                    // Names are unquoted unless strict, and Parser.identifier reads both forms.
                    if (strict)
                        print(stringDelimiter);
                    // indicate the incoming fieldn name
                    print(field.getName());

                    if (strict)
                        print(stringDelimiter);

                    print(":");
                    serialize(value);

                    // index counts the written fields across the whole hierarchy, so the comma
                    // goes between fields even when they come from different classes.
                    index++;
                }
                catch (IllegalAccessException error1)
                {
                    // Access failures abort the serialization with the field name instead of
                    // skipping the field.
                    throw new SerializationException(
                            "Could not serialize the field " + field.getName(),
                            error1);
                }
            }
            c = c.getSuperclass();
        }

        indentLevel--;
        println("");
        print("}");
    }

    public boolean isCompact()
    {
        return compact;
    }

    /**
     * when in compact mode, no line breaks nor identation is used. In
     * non-compact mode, a line break followed by tabs according to the
     * nesting level is put after the { and the , and before the }.
     * 
     * @param compact the new compact mode
     */
    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    public boolean getExportAccessors()
    {
        return exportAccessors;
    }

    public void setExportAccessors(boolean exportAccessors)
    {
        this.exportAccessors = exportAccessors;
    }

    public boolean getExportPrivateFields()
    {
        return exportPrivateFields;
    }

    public void setExportPrivateFields(boolean exportPrivate)
    {
        exportPrivateFields = exportPrivate;
    }

    public boolean getExportProtectedFields()
    {
        return exportProtectedFields;
    }

    public void setExportProtectedFields(boolean exportProtected)
    {
        exportProtectedFields = exportProtected;
    }

    /**
     * The strict mode flag indicates if field names are quoted with the
     * string delimiter in use.
     * 
     * @return the strict mode
     */
    public boolean isStrict()
    {
        return strict;
    }

    /**
     * The strict mode flag indicates if field names are quoted with the
     * string delimiter in use.
     * 
     * @param strict the new mdoe for this serialized
     */
    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }

    /**
     * To clear the previous result obtained.
     */
    public void clear()
    {
        buffer = new StringBuffer();
    }

    /**
     * Returns the result from the serialization of the previous object
     * 
     * @return a string with the serialization
     */
    public String getResult()
    {
        return buffer.toString();
    }

    public boolean getExportTransientFields()
    {
        return exportTransientFields;
    }

    public void setExportTransientFields(boolean exportTransient)
    {
        exportTransientFields = exportTransient;
    }

    public boolean getExportNonSerializable()
    {
        return exportNonSerializable;
    }

    public void setExportNonSerializable(boolean exportNonSerializable)
    {
        this.exportNonSerializable = exportNonSerializable;
    }

    public char getStringDelimiter()
    {
        return stringDelimiter;
    }

    /**
     * Parser.value reads back only ' and " as string delimiters. In strict mode this delimiter
     * also quotes field names.
     */
    public void setStringDelimiter(char stringDelimiter)
    {
        this.stringDelimiter = stringDelimiter;
    }

}
