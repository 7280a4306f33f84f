package com.evvobex.connection;

/**
 * Common wrapping data type for swipe api responses.
 */
public class SwipeResponse<T> {

    /**
     * These are the same keys as the JSON envelope parsed in SwipeAPIService.
     */
    public Integer response_code;
    public String message;

    public T data;

    @Override
    public String toString() {
        // %d prints null when response_code is null.
        return String.format("responseCode = %d, message = %s, data = %s", response_code, message, data);
    }

}
