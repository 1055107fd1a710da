package app.inflate;

import java.util.List;

import app.inflation.InflationRequest;
import app.inflation.InflationResult;
import app.inflation.ViewInterceptor;

import runtime.NullChecks;

/**
 * Each chain is immutable. proceed builds the next chain at index + 1, so each interceptor sees a
 * given request at most once.
 */
public final class InterceptorChain implements ViewInterceptor.Chain {
    private final List interceptors;
    private final int index;
    private final InflationRequest request;

    public InterceptorChain(List interceptors, int index, InflationRequest request) {
        NullChecks.checkParameterNotNull(interceptors, "interceptors");
        NullChecks.checkParameterNotNull(request, "request");
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public InflationResult proceed(InflationRequest aRequest) {
        NullChecks.checkParameterNotNull(aRequest, "request");
        // Running past the end of the list means the last interceptor called proceed instead of
        // returning a result. An empty list also ends up here.
        if (this.index < this.interceptors.size()) {
            return ((ViewInterceptor) this.interceptors.get(this.index)).intercept(new InterceptorChain(this.interceptors, this.index + 1, aRequest));
        }
        throw new AssertionError("no interceptors added to the chain");
    }

    @Override
    public InflationRequest request() {
        return this.request;
    }
}
