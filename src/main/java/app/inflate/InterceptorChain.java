/*
 * Runs a list of view-inflation interceptors in order: proceed passes the request to the
 * interceptor at index together with a new chain one position further on, so that interceptor can
 * call proceed to reach the next one. All chain objects share the same list.
 */
package app.inflate;

import java.util.List;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import kotlin.jvm.internal.Intrinsics;

public final class InterceptorChain implements Interceptor.Chain {
    private final List interceptors;
    private final int index;
    private final InflateRequest request;

    public InterceptorChain(List interceptors, int index, InflateRequest request) {
        Intrinsics.checkNotNullParameter(interceptors, "interceptors");
        Intrinsics.checkNotNullParameter(request, "request");
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public InflateResult proceed(InflateRequest aRequest) {
        Intrinsics.checkNotNullParameter(aRequest, "request");
        // Example with two interceptors: the chain at index 0 calls interceptor 0 with a chain at
        // 1, which calls interceptor 1 with a chain at 2; if interceptor 1 calls proceed, this
        // throws, so the last interceptor has to produce the result itself.
        if (this.index < this.interceptors.size()) {
            return ((Interceptor) this.interceptors.get(this.index)).intercept(new InterceptorChain(this.interceptors, this.index + 1, aRequest));
        }
        throw new AssertionError("no interceptors added to the chain");
    }

    @Override
    public InflateRequest request() {
        // Returns the request this chain was built with, which is the one passed to the previous
        // proceed call.
        return this.request;
    }
}
