/*
 * Callback delivering a result of type T together with an Exception.
 */
package com.synetia.Utility;

public interface onAsynkTaskResult<T> {
    void onResult(T result, Exception ex);
}
