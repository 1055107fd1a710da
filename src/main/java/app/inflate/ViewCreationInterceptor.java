package app.inflate;

import android.view.View;

import app.inflation.InflationRequest;
import app.inflation.InflationResult;
import app.inflation.ViewInterceptor;

import runtime.NullChecks;

/**
 * Terminal interceptor: it creates the view itself and never calls proceed.
 */
public final class ViewCreationInterceptor implements ViewInterceptor {
    @Override
    public InflationResult intercept(ViewInterceptor.Chain chain) {
        NullChecks.checkParameterNotNull(chain, "chain");

        InflationRequest request = chain.request();
        View view = request.getViewCreator().onCreateView(request.getParent(), request.getName(), request.getContext(), request.getAttrs());
        // When no view was created, the requested name is used in place of a class name, so the
        // result always carries a name.
        return new InflationResult(view, view != null ? view.getClass().getName() : request.getName(), request.getContext(), request.getAttrs());
    }
}
