/*
 * Base of every device command: a subclass builds its frame with setSpec and turns the reply into
 * a value in parse. Besides the frame, it carries what the sender reads for each send (timeout,
 * fragment flag, retry counter and both listeners), and parseResponse narrows every parse error to
 * ResponseFailure.
 */
package protocol;

import exceptions.CommandException;
import failures.Failure;
import failures.ResponseFailure;

/**
 * One command to a device. Subclasses set the frame and parse the reply; RequestManager sends it,
 * waits up to the timeout, retries and calls the listeners.
 */
public abstract class PairingRequest {

    /**
     * 5000 ms unless setTimeout changes it; stored as an int and returned as a long.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 1000;
    /**
     * Returned by getMaxRetries for every request, and fixed for all subclasses.
     */
    private static final int MAX_RETRIES = 1;

    private FeatureSpec spec;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean flagged;
    /**
     * Starts at 0 and changes only through setRetryCount, so the sender keeps the count.
     */
    private int retryCount;
    private ResponseListener successCallback;
    private ErrorListener callback;

    public interface ResponseListener<T> {
        void onResponse(T value);
    }

    public interface ErrorListener {
        void onError(PairingRequest request, PairingResponse response, Failure failure);

        void onTimeout(PairingRequest request);
    }

    public abstract Object parse(PairingResponse response) throws CommandException;

    /**
     * Any error while parsing, checked or not, becomes the ResponseFailure RequestManager reports.
     */
    public Object parseResponse(PairingResponse response) throws ResponseFailure {
        try {
            return parse(response);
        } catch (Exception e) {
            // The original exception is dropped, so callers see only that parsing failed.
            throw new ResponseFailure();
        }
    }

    protected void setSpec(FeatureSpec spec) {
        this.spec = spec;
    }

    public FeatureSpec getFeatureSpec() {
        return spec;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getTimeoutMs() {
        return timeout;
    }

    /**
     * A flagged request always goes out in fragments.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isEncrypted() {
        // Returns the fragment flag set by setFlagged, which is false unless set.
        return flagged;
    }

    public boolean isTracked() {
        // Always true in this base class.
        return true;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetries() {
        return MAX_RETRIES;
    }

    public void setResponseListener(ResponseListener listener) {
        // Raw type: the listener gets whatever parse returned, unchecked.
        successCallback = listener;
    }

    public ResponseListener getSuccessCallback() {
        return successCallback;
    }

    public void setErrorListener(ErrorListener listener) {
        callback = listener;
    }

    public ErrorListener getCallback() {
        return callback;
    }
}
