// Stand-in for the push SDK's bundled Gson JsonAdapterAnnotationTypeAdapterFactory.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.Gson;
import com.google.gson.jpush.TypeAdapter;
import com.google.gson.jpush.TypeAdapterFactory;
import com.google.gson.jpush.a.TypeToken;
import com.google.gson.jpush.annotations.JsonAdapter;
import com.google.gson.jpush.internal.ConstructorConstructor;

final class JsonAdapterAnnotationTypeAdapterFactory {

    /** The adapter the annotation names, or the one its factory creates (null when it declines). */
    static TypeAdapter<?> a(ConstructorConstructor constructorConstructor, Gson gson, TypeToken<?> fieldType,
            JsonAdapter annotation) {
        Object instance = constructorConstructor.a(TypeToken.a(annotation.a())).a();
        if (instance instanceof TypeAdapter) {
            return (TypeAdapter<?>) instance;
        }
        // Any other class gives ClassCastException; Gson throws IllegalArgumentException.
        return ((TypeAdapterFactory) instance).create(gson, fieldType);
    }
}
