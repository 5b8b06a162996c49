// Stand-in for the push SDK's bundled Gson field binding that q makes.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.Gson;
import com.google.gson.jpush.TypeAdapter;
import com.google.gson.jpush.a.TypeToken;
import com.google.gson.jpush.b.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

@SuppressWarnings({"rawtypes", "unchecked"})
final class r extends BoundField {
    private final Field a;
    private final boolean b;
    private final TypeAdapter c;

    r(q factory, String name, boolean serialize, boolean deserialize, Gson context, Field field,
            TypeToken fieldType, boolean isPrimitive) {
        super(name, serialize, deserialize);
        this.a = field;
        this.b = isPrimitive;
        this.c = q.access$900(factory, context, field, fieldType);
    }

    @Override
    final void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
        c.write(writer, a.get(value));
    }

    @Override
    final void a(JsonReader reader, Object value) throws IOException, IllegalAccessException {
        Object fieldValue = c.read(reader);
        // a primitive field keeps its value when the JSON has null
        if (fieldValue != null || !b) {
            a.set(value, fieldValue);
        }
    }
}
