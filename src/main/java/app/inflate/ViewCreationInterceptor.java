/*
 * Final interceptor: it builds the view with the request's fallback creator and returns a result
 * without calling proceed.
 */
package app.inflate;

import android.view.View;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import kotlin.jvm.internal.Intrinsics;

public final class ViewCreationInterceptor implements Interceptor {
    @Override
    public InflateResult intercept(Interceptor.Chain chain) {
        Intrinsics.checkNotNullParameter(chain, "chain");

        InflateRequest request = chain.request();
        View view = request.fallbackViewCreator().onCreateView(request.parent(), request.name(), request.context(), request.attrs());
        // The result is named after the class actually created, or after the requested name when
        // the creator returned null, as with a null view for "Foo", which keeps "Foo".
        return new InflateResult(view, view != null ? view.getClass().getName() : request.name(), request.context(), request.attrs());
    }
}
