/* Stand-in for the Pushwoosh push service (com.pushwoosh): receives the result of a call. */
package com.pushwoosh.function;

public interface Callback<T> {
    void process(Result<T> result);
}
