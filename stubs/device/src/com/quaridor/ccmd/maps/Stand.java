/*
 * The proxy answers calls with false, 0, 0f or null, and compares and hashes by identity.
 */
package com.quaridor.ccmd.maps;

import java.lang.reflect.Proxy;

/** Empty delegates for the library's wrapper classes, whose calls the shadows take over. */
final class Stand {
    private Stand() {
    }

    @SuppressWarnings("unchecked")
    static <T> T delegate(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class) {
                return 0;
            }
            if (r == float.class) {
                return 0f;
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return null;
        });
    }
}
