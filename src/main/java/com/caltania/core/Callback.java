/*
 * Has a single method, so callers can pass a lambda; T is the type of the value.
 */
package com.caltania.core;

/** A value handed back by work that finishes later or reports as it goes. */
public interface Callback<T> {
    void call(T value);
}
