/*
 * Builds a ParcelableCallback that records what dispatchResult receives, writes it to a parcel and
 * reads a copy back through CREATOR. It then checks that send on the copy's callback reaches the
 * original writer's dispatchResult with the same code and bundle.
 */
package ipc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelableCallbackTest {

    @Test
    public void resultSentThroughAParcelledCopyReachesTheWriter() throws Exception {
        List<Object> results = new ArrayList<>();
        // The writer's constructor is given a parcel holding only a null strong binder, rewound to
        // position 0 so that it is read from the start.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        ParcelableCallback writer = new ParcelableCallback(empty) {
            @Override
            protected void dispatchResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
                results.add(resultData);
            }
        };

        Parcel parcel = Parcel.obtain();
        writer.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ParcelableCallback copy = ParcelableCallback.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        copy.callback.send(7, data);

        assertEquals(7, results.get(0));
        assertEquals(data, results.get(1));
    }
}
