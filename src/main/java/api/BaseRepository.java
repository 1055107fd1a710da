/*
 * Base for classes that call the cloud API: it keeps the Context and builds configured Retrofit
 * clients from it.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.obtalor.olimpia.R;

import logging.Logger;
import model.MachineSlot;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the cloud API, whose base URL is the app setting cloud_base_url.
 * Calls made for a user send its label and code as credentials. Replies reach their callbacks on the
 * main thread, as Retrofit does on a device, also where Retrofit does not see Android (Robolectric).
 */
public class BaseRepository {

    protected Context context;

    public BaseRepository(Context context) {
        this.context = context;
    }

    /**
     * A null slot gives a client that sends no Authorization header.
     */
    protected Retrofit getRetrofit(final MachineSlot slot) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Application interceptors run in the order they were added, so Logger's interceptors see
        // each request before the Authorization header below is set.
        for (Interceptor interceptor : Logger.getInterceptors())
            client.addInterceptor(interceptor);
        // header() replaces any Authorization value already present, and Credentials.basic encodes
        // label and code as an HTTP Basic value.
        if (slot != null)
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", Credentials.basic(slot.getLabel(), slot.getCode())).build()));
        // Retrofit rejects a cloud_base_url value that does not end in '/'. The date pattern
        // governs both parsing and writing of Date fields.
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.cloud_base_url))
                .client(client.build())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()))
                .build();
    }
}
