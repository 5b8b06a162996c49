// Stand-in for the push SDK's bundled Gson SerializedName.
package com.google.gson.jpush.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields only, unlike Gson, which also allows methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {
    /** The name written and read. */
    String a();

    /** Further names read. */
    String[] b() default {};
}
