// Stand-in for the push SDK's bundled Gson BoundField.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.b.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** A field of a class under its JSON name. */
abstract class BoundField {
    final String g;
    final boolean h;
    final boolean i;

    BoundField(String name, boolean serialized, boolean deserialized) {
        this.g = name;
        this.h = serialized;
        this.i = deserialized;
    }

    /** Writes the field's value of the object. */
    abstract void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

    /** Reads the field's value into the object. */
    abstract void a(JsonReader reader, Object value) throws IOException, IllegalAccessException;
}
