// Stand-in for the push SDK's bundled Gson JsonAdapter.
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields only, unlike Gson, which also allows classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonAdapter {
    /** A TypeAdapter or TypeAdapterFactory class for the field. */
    Class<?> a();
}
