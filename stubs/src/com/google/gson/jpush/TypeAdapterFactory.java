// Stand-in for the push SDK's bundled Gson TypeAdapterFactory.
package com.google.gson.jpush;

import com.google.gson.jpush.a.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
