/*
 * Loads classes by name, checks that they implement a named type, builds instances through a
 * matching public constructor, and calls static methods reflectively. The string-based
 * createObject calls getClassForName, which loads the class and checks it with isTypeCompatible,
 * then passes the class to the Class-based createObject to build the instance; any failure there
 * is logged and null is returned. invokeStaticMethod also logs its reflective exceptions at debug
 * level instead of throwing them. isCalledByJUnit inspects the text of the current stack trace.
 */
package de.albelio.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ReflectionUtil {
    private static Logger logger = Logger.getLogger(ReflectionUtil.class);

    /**
     * Searches depth first by fully qualified name: first the class itself, then each directly
     * implemented interface and its super-interfaces, then the superclass chain. So a superclass
     * name matches as well as an interface name. For example, ArrayList with
     * "java.util.Collection" is found through List.
     */
    public static boolean isTypeCompatible(Class<?> classObject, String interfaceName) {
        boolean found = false;

        if (classObject.getName().equals(interfaceName)) {
            return true;
        }

        for (Class<?> interf : classObject.getInterfaces()) {
            // Stops scanning further interfaces once a match has been found on an earlier branch.
            if (found) {
                break;
            }

            String className = interf.getName();

            found = interfaceName.equals(className);
            if (!found) {
                found = isTypeCompatible(interf, interfaceName);
            }
        }

        if (!found) {
            Class<?> superClass = classObject.getSuperclass();
            if (superClass != null) {
                found = isTypeCompatible(superClass, interfaceName);
            }
        }

        return found;
    }

    /**
     * A null interfaceName skips the type check.
     */
    public static Class<?> getClassForName(String className, String interfaceName) throws ClassNotFoundException {
        Class<?> moduleClass;

        try {
            moduleClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Retries without the six-character ".class" suffix, so "a.B.class" is loaded as
            // "a.B". If the retry also fails, the exception from the first attempt is rethrown,
            // and its message names the suffixed form.
            if (className.endsWith(".class")) {
                try {
                    className = className.substring(0, className.length() - 6);
                    moduleClass = Class.forName(className);
                    logger.debug("Klasse " + className + " wurde ohne Suffix \".class\" gefunden.");

                } catch (ClassNotFoundException e2) {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        if (interfaceName != null && !isTypeCompatible(moduleClass, interfaceName)) {
            throw new IllegalArgumentException(className + " implementiert " + interfaceName + " nicht!");
        }
        return moduleClass;
    }

    /**
     * Both arrays must have the same length, with null counting as zero. Parameter types are given
     * as class names, and the constructor is found by getConstructor with exactly those types, so
     * it must be public.
     */
    public static <T> T createObject(Class<T> cl, String[] argClassNames, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        int nofArgClassNames = argClassNames != null ? argClassNames.length : 0;
        int nofArgs = args != null ? args.length : 0;

        if (nofArgClassNames != nofArgs) {
            throw new IllegalArgumentException("Anzahl der Argumente ist ungleich der Anzahl der Argument-Beschreibungen!");
        }

        T clObj = null;
        // An empty but non-null argClassNames also ends up at the public no-argument constructor,
        // via an empty type array.
        if (argClassNames != null) {
            Class<?>[] argClasses = new Class[nofArgs];
            for (int i = 0; i < nofArgs; i++) {
                argClasses[i] = Class.forName(argClassNames[i]);
            }
            Constructor<T> constructor = cl.getConstructor(argClasses);
            clObj = constructor.newInstance(args);
        } else {
            clObj = cl.newInstance();
        }
        return clObj;
    }

    public static Object createObject(String className, String interfaceName) {
        return createObject(className, interfaceName, null, null);
    }

    /**
     * Any Throwable from loading, the type check or construction is logged at error level and
     * turned into a null result. Callers must test for null; there is nothing for them to catch.
     */
    public static Object createObject(String className, String interfaceName, String[] argClassNames, Object[] args) {
        Object clObj = null;
        try {
            Class<?> cl = getClassForName(className, interfaceName);
            clObj = createObject(cl, argClassNames, args);
        } catch (Throwable err) {
            logger.error("Initialisierung von " + className + ": " + err, err);
        }
        return clObj;
    }

    /**
     * Returns true when StringUtil.containsWord yields a non-negative result for "junit" in the
     * printed trace, that is, when a JUnit frame is anywhere on the calling stack.
     */
    public static boolean isCalledByJUnit() {
        StringWriter sw = new StringWriter();
        new Throwable().printStackTrace(new PrintWriter(sw));
        return StringUtil.containsWord(sw.toString(), "junit") > -1;
    }

    /**
     * The method is looked up by exact parameter types and invoked with a null receiver, so it
     * must be public and static. Its return value is discarded. Exceptions thrown by the invoked
     * method arrive wrapped in InvocationTargetException and are only logged at debug level, like
     * every other reflective failure, so the caller gets no signal.
     */
    public static void invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            Class<?> clazz = Class.forName(className);
            Method m = clazz.getMethod(methodName, parameterTypes);
            if (m != null) {
                m.invoke(null, parameterValues);
            }
        } catch (ClassNotFoundException e) {
            logger.debug(e);
        } catch (SecurityException e) {
            logger.debug(e);
        } catch (NoSuchMethodException e) {
            logger.debug(e);
        } catch (IllegalArgumentException e) {
            logger.debug(e);
        } catch (IllegalAccessException e) {
            logger.debug(e);
        } catch (InvocationTargetException e) {
            logger.debug(e);
        }
    }

}
