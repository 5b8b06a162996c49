// Stand-in for the push SDK's bundled Gson Excluder.
package com.google.gson.jpush.internal;

import java.lang.reflect.Field;

public final class Excluder {

    private final com.google.gson.internal.Excluder b = com.google.gson.internal.Excluder.DEFAULT;

    /** Whether fields of this class are left out. */
    public final boolean a(Class<?> clazz, boolean serialize) {
        return b.excludeClass(clazz, serialize);
    }

    /** Whether this field is left out. */
    public final boolean a(Field field, boolean serialize) {
        return b.excludeField(field, serialize);
    }
}
