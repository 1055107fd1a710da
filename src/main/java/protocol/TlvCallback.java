/*
 * Set on a transport with setCallback; onCcError carries no data.
 */
package protocol;

/**
 * Receives each frame a transport parses, and the counter errors of encrypted links.
 */
public interface TlvCallback {
    void onReceived(FeatureSpec packet);

    void onCcError();
}
