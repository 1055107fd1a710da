/*
 * Carries an IResultReceiver binder inside a Parcelable so a result callback can cross process
 * boundaries. When it is written, an instance with no callback creates a ResultCallbackStub and
 * writes that binder, and the stub's send routes each result to dispatchResult. A copy rebuilt
 * from a parcel holds an interface to that binder, so calling send on it reaches the writer's
 * stub. dispatchResult is empty here, so a subclass must override it to act on results.
 */
package ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

public class ParcelableCallback implements Parcelable {

    IResultReceiver callback;

    final boolean closed = false;
    final Handler handler = null;

    /**
     * Runs from ResultCallbackStub.send or from ResultRunnable.run; an override receives every
     * result code and bundle sent to the stub.
     */
    protected void dispatchResult(int resultCode, Bundle resultData) {
    }

    ParcelableCallback(Parcel parcel) {
        // The binder read here is the one writeToParcel wrote, which is never null there because a
        // stub is created first.
        this.callback = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    public static final Parcelable.Creator<ParcelableCallback> CREATOR = new Parcelable.Creator<ParcelableCallback>() {
        public ParcelableCallback createFromParcel(Parcel parcel) {
            return new ParcelableCallback(parcel);
        }

        public ParcelableCallback[] newArray(int size) {
            return new ParcelableCallback[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    class ResultCallbackStub extends IResultReceiver.Stub {

        ResultCallbackStub() {
        }

        @Override
        public void send(int resultCode, Bundle resultData) {

            if (handler != null) {
                // Wrapping the two arguments in a ResultRunnable moves dispatch onto the handler's
                // thread; without a handler it runs on the thread that called send.
                handler.post(new ResultRunnable(resultCode, resultData));

            } else {
                dispatchResult(resultCode, resultData);
            }
        }
    }

    /**
     * Runnable with two parameters
     */
    class ResultRunnable implements Runnable {

        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            dispatchResult(resultCode, resultData);
        }
    }

    /**
     * Writes the callback binder to the parcel, creating a local stub first if none is set.
     */
    public void writeToParcel(Parcel out, int flags) {

        // Locking keeps two concurrent writes from each creating a stub; the first write fixes the
        // stub and later writes send the same binder, so every parcelled copy reaches one
        // dispatchResult.
        synchronized (this) {
            if (callback == null) {
                callback = new ResultCallbackStub();
            }
            out.writeStrongBinder(callback.asBinder());
        }
    }
}
