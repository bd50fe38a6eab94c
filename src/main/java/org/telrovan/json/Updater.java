/*
 * Copies the members of a JSON object text onto an existing Java object's fields by reflection.
 * The public assign parses the text with Parser.parse, requires a ValueMap at the top, finds each
 * key's field with ReflectUtil.findField, and dispatches on the runtime class of the parsed value
 * to a typed overload that converts it to the field's declared type. Nested JSON objects go back
 * through the same per-field assign, so the four filter flags, which are instance state set before
 * the call, apply at every depth. Checked reflection failures surface as JSONException.
 */
package org.telrovan.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.telrovan.common.AssignmentException;
import org.telrovan.common.JSONException;
import org.telrovan.common.ValueOutOfBoundsException;

public class Updater {

    /**
     * When false, fields declared private are skipped silently instead of raising an error; the
     * protected and transient flags below work the same way for their modifiers.
     */
    private boolean updatePrivateFields;
    private boolean updateProtectedFields;
    private boolean updateTransientFields;
    /**
     * When true, a field is updated only if ReflectUtil.hasSetAccessor reports a setter for it;
     * the field is still written directly, not through that setter.
     */
    private boolean updateOnlyAccessors;

    public Updater() {
        resetToDefaults();
    }

    /**
     * Defaults make every non-final field eligible and require no setter; the constructor relies
     * on this to initialise all four flags.
     */
    public void resetToDefaults() {
        updatePrivateFields = true;
        updateProtectedFields = true;
        updateTransientFields = true;
        updateOnlyAccessors = false;
    }

    /**
     * Uses a fresh instance, so any flags changed on another Updater have no effect here.
     */
    public static void update(Object toUpdate, String json) {
        new Updater().assign(toUpdate, json);
    }

    public boolean getUpdateOnlyAccessors() {
        return updateOnlyAccessors;
    }

    public void setUpdateOnlyAccessors(boolean updateOnlyAccessors) {
        this.updateOnlyAccessors = updateOnlyAccessors;
    }

    public boolean getUpdatePrivateFields() {
        return updatePrivateFields;
    }

    public void setUpdatePrivateFields(boolean updatePrivateFields) {
        this.updatePrivateFields = updatePrivateFields;
    }

    public boolean getUpdateProtectedFields() {
        return updateProtectedFields;
    }

    public void setUpdateProtectedFields(boolean updateProtectedFields) {
        this.updateProtectedFields = updateProtectedFields;
    }

    public boolean getUpdateTransientFields() {
        return updateTransientFields;
    }

    public void setUpdateTransientFields(boolean updateTransientFields) {
        this.updateTransientFields = updateTransientFields;
    }

    /**
     * Keys are processed in HashMap iteration order with no rollback, so if one key fails, the
     * fields assigned before it keep their new values.
     */
    public void assign(Object javaObject, String json) {
        try {

            Object parsed = Parser.parse(json);
            if (!(parsed instanceof ValueMap))
                throw new JSONException("Only JSON objects can be assigned to java objects");

            ValueMap jsonObject = (ValueMap)parsed;
            // Keys whose value type matches no overload are passed over without any change or
            // error.
            for (String fieldName: jsonObject.keySet()) {
                Object jsonValue = jsonObject.get(fieldName);
                assign(javaObject, fieldName, jsonValue);
            }


        }
        catch (IllegalAccessException e) {
            throw new JSONException(e);
        } catch (InstantiationException e) {
            throw new JSONException(e);
        }
    }

    /**
     * The final check comes before the modifier filters, so a private final field throws even when
     * updatePrivateFields is false. An unknown JSON key always throws rather than being skipped.
     */
    private void assign(Object javaObject, String fieldName, Object jsonValue) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Field field = ReflectUtil.findField(javaObject, fieldName);

        if (field == null)
            throw new JSONException("No java field found in instance " + javaObject + " for the json field called " + fieldName);

        // Access must be opened before any get or set, because private and protected fields would
        // otherwise refuse reflective access.
        field.setAccessible(true);
        int modifiers = field.getModifiers();

        if (Modifier.isFinal(modifiers))
            throw new JSONException("The field " + fieldName + " is marked as final and cannot be updated");

        if (Modifier.isPrivate(modifiers) && !updatePrivateFields)
            return;

        if (Modifier.isTransient(modifiers) && !updateTransientFields)
            return;

        if (Modifier.isProtected(modifiers) && !updateProtectedFields)
            return;

        if (updateOnlyAccessors && !ReflectUtil.hasSetAccessor(javaObject, field))
            return;

        // JSON null clears reference and boxed fields; an int field has no null value, so it
        // raises AssignmentException.
        if (jsonValue == null) {
            if (field.getType().isPrimitive())
                throw new AssignmentException("null cannot be assigned to ", field, jsonValue);
            field.set(javaObject, null);
            return;
        }

        if (jsonValue instanceof Boolean) {
            assign(javaObject, field, (Boolean)jsonValue);
            return;
        }

        // BigInteger and BigDecimal both resolve to the Number overload; the subclass decides
        // conversion only for BigInteger and BigDecimal targets.
        if (jsonValue instanceof BigInteger) {
            assign(javaObject, field, (BigInteger)jsonValue);
            return;
        }

        if (jsonValue instanceof BigDecimal) {
            assign(javaObject, field, (BigDecimal)jsonValue);
            return;
        }


        if (jsonValue instanceof String) {
            assign(javaObject, field, (String)jsonValue);
            return;
        }


        // A JSON array arrives as an ArrayList, so this instanceof also matches any ArrayList
        // subclass.
        if (jsonValue instanceof ArrayList) {
            assign(javaObject, field, (ArrayList) jsonValue);
            return;
        }

        if (jsonValue instanceof ValueMap) {
            assign(javaObject, field, (ValueMap) jsonValue);
            return;
        }


    }

    private void assign(Object javaObject, Field field, Boolean jsonValue) throws IllegalArgumentException, IllegalAccessException {
        Class type = field.getType();
        if (!(type == Boolean.class || type == boolean.class))
            throw new AssignmentException(field, jsonValue);
        field.set(javaObject, jsonValue);
    }

    /**
     * Range checks use longValue, so a fraction is truncated first: 3.7 into an int becomes 3 and
     * passes, while 300 into a byte fails because 300 > 127. Long, float and double targets take
     * longValue, floatValue or doubleValue with no bound check.
     */
    private void assign(Object javaObject, Field field, Number jsonValue) throws IllegalArgumentException, IllegalAccessException {
        Class type = field.getType();
        if (type == int.class || type == Integer.class) {
            if (jsonValue.longValue() < Integer.MIN_VALUE || jsonValue.longValue() > Integer.MAX_VALUE)
                throw new ValueOutOfBoundsException("Value out of range ", field, jsonValue);
            field.set(javaObject, jsonValue.intValue());
            return;
        }
        else
        if (type == byte.class || type == Byte.class) {
            if (jsonValue.longValue() < Byte.MIN_VALUE || jsonValue.longValue() > Byte.MAX_VALUE)
                throw new ValueOutOfBoundsException("Value out of range ", field, jsonValue);
            field.set(javaObject, jsonValue.byteValue());
            return;
        }
        else
        if (type == short.class || type == Short.class) {
            if (jsonValue.longValue() < Short.MIN_VALUE || jsonValue.longValue() > Short.MAX_VALUE)
                throw new ValueOutOfBoundsException("Value out of range ", field, jsonValue);
            field.set(javaObject, jsonValue.shortValue());
            return;
        }
        else
        if (type == long.class || type == Long.class) {
            field.set(javaObject, jsonValue.longValue());
            return;
        }
        else
        if (type == float.class || type == Float.class) {
            field.set(javaObject, jsonValue.floatValue());
            return;
        }
        else
        if (type == double.class || type == Double.class) {
            field.set(javaObject, jsonValue.doubleValue());
            return;
        }
        else
        if (type == BigInteger.class) {
            // A decimal into a BigInteger field drops its fraction through toBigInteger, so 2.9
            // becomes 2.
            if (jsonValue instanceof BigInteger)
                field.set(javaObject, jsonValue);
            else
                field.set(javaObject, ((BigDecimal)jsonValue).toBigInteger());
            return;
        }
        else
        if (type == BigDecimal.class) {
            // An integer into a BigDecimal field keeps scale zero, so 5 becomes 5 rather than 5.0.
            if (jsonValue instanceof BigDecimal)
                field.set(javaObject, jsonValue);
            else
                field.set(javaObject, new BigDecimal((BigInteger)jsonValue));
            return;
        }
        throw new AssignmentException(field, jsonValue);
    }

    /**
     * Only String, StringBuffer and char or Character targets accept text; any other type raises
     * AssignmentException.
     */
    private void assign(Object javaObject, Field field, String jsonValue) throws IllegalArgumentException, IllegalAccessException {
        Class type = field.getType();
        if (type == String.class) {
            field.set(javaObject, jsonValue);
            return;
        }
        else
        if (type == StringBuffer.class) {
            field.set(javaObject, new StringBuffer(jsonValue));
            return;
        }
        else
        if ((type == char.class || type == Character.class) && jsonValue.length() > 0) {
            field.set(javaObject, jsonValue.charAt(0));
            return;
        }

        throw new AssignmentException(field, jsonValue);
    }

    private void assign(Object javaObject, Field field, ArrayList jsonValue) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Class type = field.getType();

        // Object[] receives the parsed elements as they are, so nested objects stay ValueMap and
        // nested arrays stay ArrayList. The array is put in the field before it is filled, which
        // works because both refer to the same array.
        if (type.isArray() && type.getComponentType() == Object.class) {
            Object[] array = new Object[jsonValue.size()];
            field.set(javaObject, array);
            for (int i = 0; i < jsonValue.size(); i++) {
                array[i] = jsonValue.get(i);
            }
            return;
        }
        else
        if (!type.isInterface() && Collection.class.isAssignableFrom(type)) {
            Collection collection = (Collection) type.newInstance();
            collection.addAll(jsonValue);
            field.set(javaObject, collection);
            return;
        }
        else
        if (type.isInterface() && Collection.class.isAssignableFrom(type)) {
            // An existing collection is cleared and refilled rather than replaced, so other
            // holders of the same instance see the new contents.
            Collection coll = (Collection)field.get(javaObject);
            if (coll != null) {
                coll.clear();
                coll.addAll(jsonValue);
                return;
            }
            else {
                // Queue is tested first, so an interface type extending both Queue and List gets a
                // LinkedList; a plain Collection or other interface falls back to ArrayList.
                if (Queue.class.isAssignableFrom(type))
                    coll = new LinkedList();
                else
                if (List.class.isAssignableFrom(type))
                    coll = new ArrayList();
                else
                if (Set.class.isAssignableFrom(type))
                    coll = new HashSet();
                else
                    coll = new ArrayList();
                coll.addAll(jsonValue);
                field.set(javaObject, coll);
                return;
            }

        }
        if (!type.isArray())
            throw new AssignmentException(field, jsonValue);

        // An empty JSON array gives a zero-length array of the component type, whatever that type
        // is.
        if (jsonValue.size() == 0) {
            field.set(javaObject, Array.newInstance(type.getComponentType(), 0));
            return;
        }

        Class elementType = type.getComponentType();
        // Every element must share the first element's class, except that BigInteger and
        // BigDecimal count as one type. For example, [1, 2.5] is accepted, while [1, "a"] raises
        // AssignmentException.
        Class javaType = jsonValue.get(0).getClass();

        boolean sameType = true;
        for (int i = 1; i < jsonValue.size(); i++) {
            Class t = jsonValue.get(i).getClass();
            if (!((javaType == BigInteger.class && t == BigDecimal.class)
               || (javaType == BigDecimal.class && t == BigInteger.class)
               || t == javaType)) {
                sameType = false;
                break;
            }
        }


        if (!sameType)
            throw new AssignmentException(field, jsonValue);


        // Array.set unwraps each Boolean when the component type is boolean, so one path fills
        // both boolean[] and Boolean[].
        if (javaType == Boolean.class) {
            if (!(elementType == Boolean.class || elementType == boolean.class))
                throw new AssignmentException(field, jsonValue);
            
            Object booleans = Array.newInstance(elementType, jsonValue.size());
            field.set(javaObject, booleans);
            for (int i = 0; i < jsonValue.size(); i++) {
                Array.set(booleans, i, jsonValue.get(i));
            }

            return;
        }
        else
        if (javaType == String.class) {
            if (elementType == String.class) {
                String[] strings = new String[jsonValue.size()];
                field.set(javaObject, strings);
                for (int i = 0; i < jsonValue.size(); i++) {
                    strings[i] = (String)jsonValue.get(i);
                }
                return;
            }
            else
            if (elementType == StringBuffer.class) {
                StringBuffer[] strings = new StringBuffer[jsonValue.size()];
                field.set(javaObject, strings);
                for (int i = 0; i < jsonValue.size(); i++) {
                    strings[i] = new StringBuffer((String)jsonValue.get(i));
                }
                return;
            }
            else
            if (elementType == Character.class || elementType == char.class) {
                // Each element contributes its first character, as for single char fields; an
                // empty element stops the fill and leaves the array that was already set only
                // partly filled.
                Object chars = Array.newInstance(elementType, jsonValue.size());
                field.set(javaObject, chars);
                for (int i = 0; i < jsonValue.size(); i++) {
                    String s = (String)jsonValue.get(i);
                    if (s.length() == 0) {
                        throw new AssignmentException("Empty string cannot be assigned to a char", field, jsonValue);
                    }
                    Array.set(chars, i, s.charAt(0));
                }

                return;
            }

            throw new AssignmentException(field, jsonValue);
        }
        else
        if (javaType == BigInteger.class || javaType == BigDecimal.class ) {
            // isNumeric allows every primitive numeric type and any Number subclass as the
            // component. For example, [1, 2.5] for a double[] field gives {1.0, 2.5}, while the
            // same list for an int[] field gives {1, 2} after truncation.
            if (!isNumeric(elementType))
                throw new AssignmentException(field, jsonValue);


            Object numbers = Array.newInstance(elementType, jsonValue.size());
            field.set(javaObject, numbers);
            for (int i = 0; i < jsonValue.size(); i++) {
                Number n = (Number)jsonValue.get(i);
                // These tests are separate ifs, not else-ifs, but at most one matches a given
                // component type, so each slot is written once.
                if (elementType == Byte.class || elementType == byte.class) {
                    if (n.longValue() < Byte.MIN_VALUE || n.longValue() > Byte.MAX_VALUE)
                        throw new ValueOutOfBoundsException("Value out of range ", field, n);
                    Array.set(numbers, i, n.byteValue());
                }
                if (elementType == Short.class || elementType == short.class) {
                    if (n.longValue() < Short.MIN_VALUE || n.longValue() > Short.MAX_VALUE)
                        throw new ValueOutOfBoundsException("Value out of range ", field, n);
                    Array.set(numbers, i, n.shortValue());
                }
                if (elementType == Integer.class || elementType == int.class) {
                    if (n.longValue() < Integer.MIN_VALUE || n.longValue() > Integer.MAX_VALUE)
                        throw new ValueOutOfBoundsException("Value out of range ", field, n);
                    Array.set(numbers, i, n.intValue());
                }
                if (elementType == Long.class || elementType == long.class) {
                    Array.set(numbers, i, n.longValue());
                }
                if (elementType == Float.class || elementType == float.class) {
                    Array.set(numbers, i, n.floatValue());
                }
                if (elementType == Double.class || elementType == double.class) {
                    Array.set(numbers, i, n.doubleValue());
                }
                if (elementType == BigInteger.class) {
                    if (n instanceof BigInteger)
                        Array.set(numbers, i, n);
                    else
                        Array.set(numbers, i, ((BigDecimal)n).toBigInteger());
                }
                if (elementType == BigDecimal.class) {
                    if (n instanceof BigDecimal)
                        Array.set(numbers, i, n);
                    else
                        Array.set(numbers, i, new BigDecimal((BigInteger)n));
                }

            }

            return;
        }

        // Arrays whose elements are JSON arrays or objects reach this point and are rejected, as
        // are element types without a branch above.
        throw new AssignmentException(field, jsonValue);
    }

    /**
     * A JSON object can fill a Map or a nested bean; primitives, text and number types and arrays
     * are rejected first.
     */
    private void assign(Object javaObject, Field field, ValueMap jsonValue) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Class type = field.getType();

        if (type.isPrimitive())
            throw new AssignmentException(field, jsonValue);

        if (type == String.class
                || type == StringBuffer.class
                || type == Character.class
                || Number.class.isAssignableFrom(type))
            throw new AssignmentException(field, jsonValue);

        if (type.isArray())
            throw new AssignmentException(field, jsonValue);

        if (Map.class.isAssignableFrom(type)) {
            // An existing map is cleared and refilled in place. Entries are copied as parsed
            // values, so nested objects stay ValueMap and nested arrays stay ArrayList.
            if (field.get(javaObject) != null){
                ((Map)field.get(javaObject)).clear();
                ((Map)field.get(javaObject)).putAll(jsonValue);
                return;
            }
            if (!type.isInterface()) {
                Map map = (Map) type.newInstance();
                map.putAll(jsonValue);
                field.set(javaObject, map);
                return;
            } else {
                // HashMap is the fallback for any Map interface, including SortedMap, whose
                // ordering is then lost.
                Map map = new HashMap();
                map.putAll(jsonValue);
                field.set(javaObject, map);
                return;
            }
        }

        // Any other type is treated as a bean. An existing nested instance is reused, so its
        // fields that are missing from the JSON keep their values; otherwise newInstance builds
        // one and attaches it before filling, so a later failure leaves it partly updated.
        Object nestedObject = field.get(javaObject);
        if (nestedObject == null) {
            nestedObject = type.newInstance();
            field.set(javaObject, nestedObject);
        }
        for (String fieldName: jsonValue.keySet()) {
            Object jsonObjectFieldValue = jsonValue.get(fieldName);
            assign(nestedObject, fieldName, jsonObjectFieldValue);
        }

    }

    /**
     * Covers every primitive except boolean and char, plus any Number subclass, BigInteger and
     * BigDecimal included.
     */
    private boolean isNumeric(Class type) {

        if (type == int.class
                || type == byte.class
                || type == short.class
                || type == long.class
                || type == float.class
                || type == double.class
                || Number.class.isAssignableFrom(type))
            return true;
        return false;

    }

}
