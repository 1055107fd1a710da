/*
 * Passed to Transport.connect, which reports the attempt through these two methods.
 */
package protocol;

/**
 * Outcome of Transport.connect: onSuccess when the link is up.
 */
public interface ConnectResult {
    void onSuccess();

    void onFailure();
}
