/*
 * Last inflation interceptor: creates the view with the request's fallback creator, so the
 * interceptors before it (Calligraphy) get a view to work on.
 */
package unnamed;

import android.view.View;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

public final class DefaultInterceptor implements Interceptor {
    @Override
    public InflateResult intercept(Chain chain) {
        InflateRequest request = chain.request();
        View view = request.fallbackViewCreator().onCreateView(request.parent(), request.name(), request.context(), request.attrs());
        return new InflateResult(view, view != null ? view.getClass().getName() : request.name(), request.context(), request.attrs());
    }
}
