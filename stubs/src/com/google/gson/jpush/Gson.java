// Stand-in for the push SDK's bundled Gson.
package com.google.gson.jpush;

import com.google.gson.jpush.a.TypeToken;
import com.google.gson.jpush.b.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class Gson {

    /**
     * Every adapter comes from this default com.google.gson.Gson, so this stub takes no builder
     * settings or registered factories.
     */
    private final com.google.gson.Gson b = new com.google.gson.Gson();

    /** The adapter for the type, handed on to com.google.gson. */
    @SuppressWarnings("unchecked")
    public final <T> TypeAdapter<T> a(TypeToken<T> type) {
        final com.google.gson.TypeAdapter<T> adapter =
                (com.google.gson.TypeAdapter<T>) b.getAdapter(com.google.gson.reflect.TypeToken.get(type.b()));
        return new TypeAdapter<T>() {
            @Override
            public T read(JsonReader in) throws IOException {
                return adapter.read(in.a());
            }

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                adapter.write(out, value);
            }
        };
    }
}
