/*
 * Predicate telling whether a model of type M passes a test.
 */
package com.mivaria.operate.support;

public interface Prediction<M> {
    boolean test(M model);
}
