/*
 * Stand-in for com.sin.android.sinlibs (never published): the callback that BaseActivity runs.
 */
package com.sin.android.sinlibs.base;

public interface Callable {
    void call(Object... args);
}
