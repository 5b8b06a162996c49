// Stand-in for the push SDK's bundled Gson FieldNamingStrategy.
package com.google.gson.jpush;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    /** The JSON name of the field. */
    String a(Field f);
}
