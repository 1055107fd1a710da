/*
 * Logs the method and URL before passing the request on, then the reply code and URL; if proceed
 * throws, the exception passes through and only the first line is logged.
 */
package logging;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs each HTTP request and the status of its reply.
 */
public class RequestInterceptor implements Interceptor {

    private static final String TAG = "http";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger.log(TAG, chain.request().method() + " " + chain.request().url());
        Response response = chain.proceed(chain.request());
        Logger.log(TAG, response.code() + " " + chain.request().url());
        return response;
    }
}
