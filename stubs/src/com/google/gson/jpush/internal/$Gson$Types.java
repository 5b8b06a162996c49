// Stand-in for the push SDK's bundled Gson $Gson$Types.
package com.google.gson.jpush.internal;

import com.google.gson.internal.GsonTypes;

import java.lang.reflect.Type;

public final class $Gson$Types {

    /** toResolve with the type variables of context filled in. */
    public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
        return GsonTypes.resolve(context, contextRawType, toResolve);
    }
}
