package com.dorvovan.oaf.apiv3;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * System Property utility.
 */
public class Utils {
    /**
     * Returns the value for the property.
     * @param propName the name of the parameter.
     *
     * @return String value for the property,NULL if not exist.
     */
    public static String getProperty(String propName) {
        Class<?> c;
        try {
            int sdk_version = Build.VERSION.SDK_INT;
            c = Class.forName("android.os.SystemProperties");
            Class<?>[] parameterTypes = new Class[]{String.class, String.class};
            Object[] parametersVals = new Object[]{propName, null};
            // Below API 28, get is called on an instance built with the public no-arg constructor.
            // From API 28 on, it is called with the Class as the receiver, which Method.invoke
            // ignores for a static method.
            if (sdk_version < 28) {
                Constructor<?> ctor = c.getConstructor();
                Object propNameObject = ctor.newInstance();
                Method get = c.getMethod("get", parameterTypes);
                String val = (String) get.invoke(propNameObject, parametersVals);

                return val;
            } else {
                Method get = c.getMethod("get", parameterTypes);
                String val = (String) get.invoke(c, parametersVals);

                return val;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Reached on any reflection failure, so a failure looks the same as an unset property.
        return null;
    }

    /**
     * Returns the value for the property.
     * @param propName the name of the parameter.
     * @param defaultValue If the property does not exist or its value is null,the default value that the method returns.
     *
     * @return String value for the property
     */
    public static String getProperty(String propName, String defaultValue) {
        Class<?> c;
        try {
            int sdk_version = Build.VERSION.SDK_INT;
            c = Class.forName("android.os.SystemProperties");
            Class<?>[] parameterTypes = new Class[]{String.class, String.class};
            Object[] parametersVals = new Object[]{propName, defaultValue};
            if (sdk_version < 28) {
                Constructor<?> ctor = c.getConstructor();
                Object obj = ctor.newInstance();
                Method get = c.getMethod("get", parameterTypes);

                return (String) get.invoke(obj, parametersVals);
            } else {
                Method get = c.getMethod("get", parameterTypes);
                return (String) get.invoke(c, parametersVals);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // On a reflection failure this returns defaultValue.
        return defaultValue;
    }

    /**
     * Returns the value for the property.
     * @param propName the name of the parameter.
     *
     * @return Boolean value for the property,FALSE if not exist.
     */
    public static boolean getPropertyBoolean(String propName) {
        Class<?> c;
        try {
            int sdk_version = Build.VERSION.SDK_INT;
            c = Class.forName("android.os.SystemProperties");
            Class<?>[] parameterTypes = new Class[]{String.class, boolean.class};
            // false is the default, so an unset property and a reflection failure both read as
            // false.
            Object[] parametersVals = new Object[]{propName, false};
            if (sdk_version < 28) {
                Constructor<?> ctor = c.getConstructor();
                Object propNameObject = ctor.newInstance();
                Method get = c.getMethod("getBoolean", parameterTypes);
                Boolean val = (Boolean) get.invoke(propNameObject, parametersVals);
                return val;
            } else {
                Method get = c.getMethod("getBoolean", parameterTypes);
                Boolean val = (Boolean) get.invoke(c, parametersVals);
                return val;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns 0 when the property is unset or reflection fails. getCMDBASE treats any value of 0
     * or less as absent.
     */
    public static int getPropertyInt(String propName) {
        Class<?> c;
        try {
            int sdk_version = Build.VERSION.SDK_INT;
            c = Class.forName("android.os.SystemProperties");
            Class<?>[] parameterTypes = new Class[]{String.class, int.class};
            Object[] parametersVals = new Object[]{propName, 0};
            if (sdk_version < 28) {
                Constructor<?> ctor = c.getConstructor();
                Object propNameObject = ctor.newInstance();
                Method get = c.getMethod("getInt", parameterTypes);
                int val = (Integer) get.invoke(propNameObject, parametersVals);
                return val;
            } else {
                Method get = c.getMethod("getInt", parameterTypes);
                int val = (Integer) get.invoke(c, parametersVals);
                return val;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Set the value for the property.
     * @param propName the name of the parameter.
     * @param val the value of the property to set.
     *
     * @return TRUE if set successfully,FALSE if set failed.
     */
    public static boolean setProperty(String propName, String val) {
        try {
            // Called with a null receiver on the static method, with no API-level branch. Any
            // exception from the lookup or the set call gives false.
            Class.forName("android.os.SystemProperties").getDeclaredMethod("set", String.class, String.class).invoke(null, new Object[]{propName, val});

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
