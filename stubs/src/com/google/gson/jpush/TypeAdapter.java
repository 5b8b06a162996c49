// Stand-in for the push SDK's bundled Gson TypeAdapter.
package com.google.gson.jpush;

import com.google.gson.jpush.b.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {

    public abstract T read(JsonReader in) throws IOException;

    public abstract void write(JsonWriter out, T value) throws IOException;
}
