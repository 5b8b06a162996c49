// Stand-in for the push SDK's bundled Gson JsonReader.
package com.google.gson.jpush.b;

import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Reads through com.google.gson's reader and keeps the peeked token as a code in i:
 * 0 none, 1/2 begin/end object, 3/4 begin/end array, 5 boolean, 7 null,
 * 8/9/10 a string value, 12/13/14 a name, 16 a number, 17 the end of the document.
 */
public class JsonReader {

    // codes by com.google.gson.stream.JsonToken, in its order
    private static final int[] c = {3, 4, 1, 2, 13, 9, 16, 5, 7, 17};

    private final com.google.gson.stream.JsonReader d;
    int i;

    public JsonReader(Reader in) {
        this(new com.google.gson.stream.JsonReader(in));
    }

    protected JsonReader(com.google.gson.stream.JsonReader in) {
        this.d = in;
    }

    /** com.google.gson's reader; a name that the peeked code made a string value reads as a string. */
    public final com.google.gson.stream.JsonReader a() throws IOException {
        if (i >= 8 && i <= 10 && d.peek() == JsonToken.NAME) {
            com.google.gson.internal.JsonReaderInternalAccess.INSTANCE.promoteNameToValue(d);
        }
        i = 0;
        return d;
    }

    /** Peeks the next token and keeps its code. */
    static int access$1100(JsonReader reader) {
        try {
            // Wraps IOException as unchecked; Gson's peek throws it.
            return reader.i = c[reader.d.peek().ordinal()];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The line of the next token. */
    static int access$1200(JsonReader reader) {
        return reader.b(" line ");
    }

    /** The next token. */
    public final JsonToken f() {
        try {
            return a().peek();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The column of the next token. */
    public final int u() {
        return b(" column ");
    }

    /** The path of the next token. */
    public final String q() {
        return d.getPath();
    }

    // com.google.gson's reader tells its place only in its text: "... at line L column C path P"
    private int b(String word) {
        String place = d.toString();
        int start = place.indexOf(word) + word.length();
        return Integer.parseInt(place.substring(start, place.indexOf(' ', start)));
    }
}
