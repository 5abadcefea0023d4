/*
 * Holds one shared KeyedLambda, built once in the static initializer around the stateless body
 * singleton under a fixed integer key, and hands it out through a getter.
 */
package com.lanvaria.tornv2301860.data;

import composable.KeyedLambda;

import functions.Callback;

public final class ComposableSingletons$DialogContentKt {
    public static final ComposableSingletons$DialogContentKt INSTANCE = new ComposableSingletons$DialogContentKt();
    private static Callback lambda_1;

    static {
        Callback callback = ComposableSingletons$DialogContentKt$1.INSTANCE;
        lambda_1 = new KeyedLambda(-486127343, callback, false);
    }

    /**
     * Returns the same instance on every call, since lambda_1 is set only in the static block.
     */
    public final Callback getLambda_1$app_release() {
        return lambda_1;
    }
}
