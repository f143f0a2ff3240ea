package com.prirero.android.utils.function;

/**
 * A consumer of four values.
 */
public interface Consumer4<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
