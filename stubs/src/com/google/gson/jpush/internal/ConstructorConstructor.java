// Stand-in for the push SDK's bundled Gson ConstructorConstructor.
package com.google.gson.jpush.internal;

import com.google.gson.jpush.a.TypeToken;

import java.util.Collections;

public final class ConstructorConstructor {

    /**
     * No instance creators are registered here, unlike a configured Gson.
     */
    private final com.google.gson.internal.ConstructorConstructor b =
            new com.google.gson.internal.ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList());

    @SuppressWarnings("unchecked")
    public final <T> ObjectConstructor<T> a(TypeToken<T> type) {
        return b.get((com.google.gson.reflect.TypeToken<T>) com.google.gson.reflect.TypeToken.get(type.b()))::construct;
    }
}
