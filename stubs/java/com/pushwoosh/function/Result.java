/* Stand-in for the Pushwoosh push service (com.pushwoosh): the result of a call. */
package com.pushwoosh.function;

public class Result<T> {
    private final T mData;

    public Result(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}
