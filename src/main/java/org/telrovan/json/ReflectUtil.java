package org.telrovan.json;

import java.lang.reflect.Field;

/**
 * An utility class for dealing with some of the most common reflection problems
 */
public class ReflectUtil
{
    /**
     * Returns true if the given field has a getAccessor. It doesn't guarantees
     * that all the fieds which has a getter has also a accessible variable, so
     * it should be used only in cases when this must be proved, otherwise
     * private fields with an accessor couldn't be set.
     * 
     * @param instance  the reference of the instance to verify
     * @param field     the field that must have the accessor
     * @return true if the given field has a getAccessor
     */
    public static boolean hasGetAccessor(Object instance, Field field)
    {
        String fieldName = field.getName();
        // uppercase the 1st character
        fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

        try
        {
            instance.getClass().getMethod("get" + fieldName);
            return true;
        }
        catch (NoSuchMethodException ex)
        {
            // The is prefix is tried only for boolean and Boolean fields, e.g. isActive for
            // active.
            if (field.getType() == Boolean.class || field.getType() == boolean.class)
            {
                // check for a is accessor
                try
                {
                    instance.getClass().getMethod("is" + fieldName);
                    return true;
                }
                catch (NoSuchMethodException ex2)
                {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Returns true if a setter is available for the given field
     * 
     * @param instance  the reference of the instance to verify
     * @param field     the field to check for a setter       
     * @return true if a setter is available for the given field
     */
    public static boolean hasSetAccessor(Object instance, Field field)
    {
        String fieldName = field.getName();
        fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

        try
        {
            // The parameter type must equal the field type exactly, so a setter taking a supertype
            // or the boxed type does not count.
            instance.getClass().getMethod("set" + fieldName, field.getType());
            return true;
        }
        catch (NoSuchMethodException ex)
        {
            return false;
        }
    }

    /**
     * We search from the first to the top of the hierarchy until we find the
     * needed field and then return it. This method will not run any
     * verification, such as if the field is private or transient, it will only
     * return the field based on its name. Use it if you are looking for a field
     * where there is no risk of finding some ambiguous name on the hierarchy.
     * 
     * @param o     the object where to search for
     * @param name  the name of the field to search for
     * @return the field, or null if it is not found
     */
    public static Field findField(Object o, String name)
    {
        Class c = o.getClass();
        while (c != null)
        {
            // getDeclaredFields includes private fields, and each class is searched before its
            // superclass, so a shadowed name resolves to the subclass field. o must not be null.
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields)
            {
                if (field.getName().equals(name))
                    return field;
            }
            c = c.getSuperclass();
        }
        return null;
    }

}
