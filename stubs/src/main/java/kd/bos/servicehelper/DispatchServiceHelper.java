// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DispatchServiceHelper (written from this project's calls).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a micro-service: loads {@code kd.<cloud>.<app>.mservice.ServiceFactory}, takes its static
 * {@code getService(String serviceName)} and invokes the named public method whose parameters accept the args.
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String factoryName = "kd." + cloudId + "." + appId + ".mservice.ServiceFactory";
        Object service;
        try {
            Class<?> factory = Class.forName(factoryName);
            Method get = factory.getMethod("getService", String.class);
            service = get.invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException("no service factory " + factoryName, e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        if (service == null) {
            throw new IllegalStateException("no service " + serviceName + " in " + factoryName);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method target = find(service.getClass(), methodName, callArgs);
        if (target == null) {
            throw new IllegalStateException("no method " + methodName + " with " + callArgs.length
                    + " arguments on service " + serviceName);
        }
        try {
            target.setAccessible(true);
            return target.invoke(Modifier.isStatic(target.getModifiers()) ? null : service, callArgs);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static Method find(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                    ok = false;
                    break;
                }
                if (args[i] == null && types[i].isPrimitive()) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable c = e.getCause();
        if (c instanceof RuntimeException) {
            return (RuntimeException) c;
        }
        if (c instanceof Error) {
            throw (Error) c;
        }
        return new IllegalStateException(c);
    }
}
