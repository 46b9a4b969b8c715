/*
 * Declares a producer that hands out a value of type T on each call to next.
 */
package com.selvavel.common.utils;

public interface IdSequence<T> {

    T next();

}
