/*
 * Checks that promoteNameToValue, called just inside an object, lets the pending name "k" be read
 * with nextString and leaves the value 1 after it, for a streaming reader and for a tree reader
 * over a parsed element.
 */
package com.google.gson.jpush.b;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.google.gson.jpush.internal.a.JsonTreeReader;

import org.junit.Test;

import java.io.StringReader;

public class BTest {

    private static void assertNameReadsAsString(JsonReader reader) throws Exception {
        reader.a().beginObject();
        new b().promoteNameToValue(reader);
        assertEquals("k", reader.a().nextString());
        assertEquals(1, reader.a().nextInt());
    }

    @Test
    public void peekedNameBecomesStringValue() throws Exception {
        assertNameReadsAsString(new JsonReader(new StringReader("{\"k\":1}")));
    }

    @Test
    public void treeReaderNameBecomesStringValue() throws Exception {
        assertNameReadsAsString(new JsonTreeReader(JsonParser.parseString("{\"k\":1}")));
    }

    @Test(expected = IllegalStateException.class)
    public void valueIsNotPromoted() throws Exception {
        JsonReader reader = new JsonReader(new StringReader("[1]"));
        reader.a().beginArray();
        // Inside an array the next token is a value, not a name, so the call is expected to throw
        // IllegalStateException.
        new b().promoteNameToValue(reader);
    }
}
