// Stand-in for the push SDK's bundled Gson adapter that q makes for an object's fields.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.TypeAdapter;
import com.google.gson.jpush.b.JsonReader;
import com.google.gson.jpush.internal.ObjectConstructor;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

final class s<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> a;
    private final Map<String, BoundField> b;

    s(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields, byte unused) {
        this.a = constructor;
        this.b = boundFields;
    }

    @Override
    public final T read(JsonReader in) throws IOException {
        // Unlike Gson's reflective adapter, a JSON null is not read as null here; beginObject
        // throws instead.
        T instance = a.a();
        in.a().beginObject();
        try {
            while (in.a().hasNext()) {
                BoundField field = b.get(in.a().nextName());
                if (field == null || !field.i) {
                    in.a().skipValue();
                } else {
                    field.a(in, instance);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        in.a().endObject();
        return instance;
    }

    @Override
    public final void write(JsonWriter out, T value) throws IOException {
        // A null value is not written as JSON null here, as Gson's reflective adapter does.
        out.beginObject();
        try {
            for (BoundField field : b.values()) {
                if (field.h) {
                    out.name(field.g);
                    field.a(out, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        out.endObject();
    }
}
