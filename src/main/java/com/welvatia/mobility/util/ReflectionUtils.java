/*
 * Sets a named property on a Fragment from a string, converting the string to the field's declared
 * type. setField finds the field in the class hierarchy and converts the value. It then calls a
 * public setter named after the property if one exists, and otherwise writes the field directly.
 * Supported types are String, Uri, int, float, double, boolean and long; Date and any other type
 * make the conversion throw UnsupportedOperationException.
 */
package com.welvatia.mobility.util;

import android.net.Uri;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class ReflectionUtils {

    public static void setField(Fragment fragment, String name, String value) throws IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        Class<?> fragmentClass = fragment.getClass();

        // The field is looked up first because its type selects both the conversion and the setter
        // signature; a property with no matching field throws NoSuchFieldException even if a
        // setter exists.
        Field field = _getDeclaredField(fragmentClass, name);

        // Prefer a setter method; fall back to setting the field directly
        String firstChar = name.substring(0, 1).toUpperCase();
        // E.g. the name "title" gives the setter "setTitle"; an empty name makes substring(0, 1)
        // throw StringIndexOutOfBoundsException.
        String setterName = "set" + firstChar + name.substring(1);

        Object param = _castFieldValueToProperClass(value, field.getType());
        try {
            // getMethod finds only public methods, including inherited ones, whose single
            // parameter type matches the field type exactly, e.g. setCount(int) for an int field
            // but not setCount(Integer).
            Method setter = fragmentClass.getMethod(setterName, field.getType());
            // Exceptions thrown by the setter come back wrapped in InvocationTargetException.
            setter.invoke(fragment, param);
        } catch (NoSuchMethodException ex) {
            _setFieldViaReflection(fragment, field, param);
        }
    }

    private static void _setFieldViaReflection(Object instance, Field field, Object param) throws IllegalAccessException {
        Class<?> type = field.getType();

        // Needed because the field may be private or declared on a superclass.
        field.setAccessible(true);

        if (type.equals(String.class)) {
            field.set(instance, param);
        } else if (type.equals(Uri.class)) {
            field.set(instance, param);
        } else if (type.equals(int.class)) {
            // param was boxed by _castFieldValueToProperClass from this same type, so each cast
            // here only unboxes it.
            field.setInt(instance, (int) param);
        } else if (type.equals(float.class)) {
            field.setFloat(instance, (float) param);
        } else if (type.equals(double.class)) {
            field.setDouble(instance, (double) param);
        } else if (type.equals(boolean.class)) {
            field.setBoolean(instance, (boolean) param);
        } else if (type.equals(long.class)) {
            field.setLong(instance, (long) param);
        } else if (type.equals(Date.class)) {
            throw new NoSuchMethodError("Date params not implemented");
        }
    }

    /**
     * Tries name and then "_" + name on each class before moving to its superclass. E.g. for
     * "url", a subclass field _url is found before a superclass field url. Past Object, the last
     * NoSuchFieldException is rethrown.
     */
    private static Field _getDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field;
        try {
            field = clazz.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
            try {
                field = clazz.getDeclaredField("_" + name);
            } catch(NoSuchFieldException ex2) {
                Class<?> superClass = clazz.getSuperclass();
                if (superClass == null) {
                    throw ex2;
                } else {
                    field = _getDeclaredField(superClass, name);
                }
            }
        }
        return field;
    }

    /**
     * Parse errors surface unchanged: e.g. "abc" for an int field throws NumberFormatException.
     * Boolean.parseBoolean never throws and yields false for anything but "true", ignoring case.
     */
    private static Object _castFieldValueToProperClass(String value, Class<?> clazz) {
        Object param = value;

        if (clazz.equals(String.class)) {
            param = value;
        } else if (clazz.equals(Uri.class)) {
            param = Uri.parse(value);
        } else if (clazz.equals(int.class)) {
            param = Integer.parseInt(value);
        } else if (clazz.equals(float.class)) {
            param = Float.parseFloat(value);
        } else if (clazz.equals(double.class)) {
            param = Double.parseDouble(value);
        } else if (clazz.equals(boolean.class)) {
            param = Boolean.parseBoolean(value);
        } else if (clazz.equals(long.class)) {
            param = Long.parseLong(value);
        } else if (clazz.equals(Date.class)) {
            throw new UnsupportedOperationException("Date params not implemented");
        } else {
            // This param type is not supported
            throw new UnsupportedOperationException(String.format("Unsupported field type %s", clazz.getSimpleName()));
        }

        return param;
    }
}
