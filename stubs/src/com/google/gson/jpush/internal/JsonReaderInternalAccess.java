// Stand-in for the push SDK's bundled Gson JsonReaderInternalAccess.
package com.google.gson.jpush.internal;

import com.google.gson.jpush.b.JsonReader;

public abstract class JsonReaderInternalAccess {
    /** Turns the name the reader has peeked into a string value. */
    public abstract void promoteNameToValue(JsonReader jsonReader);
}
