// Stand-in for the push SDK's bundled Gson JsonTreeReader.
package com.google.gson.jpush.internal.a;

import com.google.gson.JsonElement;
import com.google.gson.jpush.b.JsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads a JSON tree through com.google.gson's tree reader. */
public final class JsonTreeReader extends JsonReader {

    public JsonTreeReader(JsonElement element) {
        super(new com.google.gson.internal.bind.JsonTreeReader(element));
    }

    /** Turns the next name into a string value. */
    public final void o() {
        // Wraps IOException as unchecked; Gson's version throws it.
        try {
            ((com.google.gson.internal.bind.JsonTreeReader) a()).promoteNameToValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
