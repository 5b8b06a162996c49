/*
 * Checks adapters from factory.create: one class's fields round-trip through JSON under their
 * serialized names, and a class whose two fields map to one JSON name is refused.
 */
package com.google.gson.jpush.internal.a;

import static org.junit.Assert.assertEquals;

import com.google.gson.jpush.Gson;
import com.google.gson.jpush.TypeAdapter;
import com.google.gson.jpush.a.TypeToken;
import com.google.gson.jpush.annotations.SerializedName;
import com.google.gson.jpush.b.JsonReader;
import com.google.gson.jpush.internal.ConstructorConstructor;
import com.google.gson.jpush.internal.Excluder;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.List;

public class QTest {

    static class Item {
        @SerializedName(a = "n", b = {"name"})
        String name;
        int count;
        List<String> tags;
    }

    static class Twice {
        @SerializedName(a = "a")
        int b;
        int a;
    }

    private final q factory = new q(new ConstructorConstructor(), Field::getName, new Excluder());

    @Test
    @SuppressWarnings("unchecked")
    public void adapterReadsAndWritesFields() throws Exception {
        TypeAdapter<Item> adapter = (TypeAdapter<Item>) factory.create(new Gson(), TypeToken.a(Item.class));
        // The input uses the key "name", listed in the field's annotation, plus an unknown member
        // "other"; the expected output writes that field as "n", the rest under their Java field
        // names through Field::getName, and drops "other".
        Item item = adapter.read(new JsonReader(new StringReader(
                "{\"name\":\"tea\",\"count\":2,\"tags\":[\"hot\"],\"other\":1}")));
        StringWriter out = new StringWriter();
        adapter.write(new JsonWriter(out), item);
        assertEquals("{\"n\":\"tea\",\"count\":2,\"tags\":[\"hot\"]}", out.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void twoFieldsOfOneNameAreRefused() {
        // Field b's annotation gives it "a", the name field a already has, so
        // IllegalArgumentException is expected.
        factory.create(new Gson(), TypeToken.a(Twice.class));
    }
}
