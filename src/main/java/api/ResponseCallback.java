/*
 * Outcome of an asynchronous call that yields a value of type T.
 */
package api;

/**
 * Result of a cloud call: the value, or an error text (local failure) or HTTP code (server reply).
 */
public interface ResponseCallback<T> {
    void onSuccess(T value);

    void onError(String message, Integer code);
}
