// Stand-in for the push SDK's bundled Gson Primitives.
package com.google.gson.jpush.internal;

import java.lang.reflect.Type;

public final class Primitives {

    /** Whether the type is a primitive such as int. */
    public static boolean a(Type type) {
        return com.google.gson.internal.Primitives.isPrimitive(type);
    }
}
