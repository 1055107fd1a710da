/*
 * Like ResponseCallback, but success carries no value.
 */
package api;

/**
 * Result of a cloud call that returns no value.
 */
public interface SimpleCallback {
    void onSuccess();

    void onError(String message, Integer code);
}
