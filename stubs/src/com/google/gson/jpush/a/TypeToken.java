// Stand-in for the push SDK's bundled Gson TypeToken.
package com.google.gson.jpush.a;

import java.lang.reflect.Type;

public class TypeToken<T> {

    private final com.google.gson.reflect.TypeToken<T> c;

    private TypeToken(com.google.gson.reflect.TypeToken<T> token) {
        this.c = token;
    }

    public static TypeToken<?> a(Type type) {
        return new TypeToken<>(com.google.gson.reflect.TypeToken.get(type));
    }

    /** The raw class. */
    public final Class<? super T> a() {
        return c.getRawType();
    }

    /** The type. */
    public final Type b() {
        return c.getType();
    }
}
