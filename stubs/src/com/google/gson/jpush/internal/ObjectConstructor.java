// Stand-in for the push SDK's bundled Gson ObjectConstructor.
package com.google.gson.jpush.internal;

public interface ObjectConstructor<T> {
    /** A new instance. */
    T a();
}
