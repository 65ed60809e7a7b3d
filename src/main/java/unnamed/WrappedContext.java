/*
 * Context wrapper whose layout inflater sends every view creation through the interceptors of an
 * EncoderParams (ViewPump role), in order; the last one (DefaultInterceptor) creates the view the
 * way the platform inflater would.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import io.github.inflationx.viewpump.FallbackViewCreator;
import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

/**
 * One PumpInflater per wrapper, built on the first inflater request and returned on every later
 * one; every other service name goes to the base context.
 */
public final class WrappedContext extends ContextWrapper {
    /**
     * Only its interceptors list is read, once, when the inflater is built.
     */
    public final EncoderParams factory;
    private LayoutInflater inflater;

    public WrappedContext(Context base, EncoderParams factory) {
        super(base);
        this.factory = factory;
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Built from the base context's inflater because LayoutInflater.from(this) would
                // re-enter this method while inflater is still null; this wrapper becomes the
                // inflater's context.
                inflater = new PumpInflater(LayoutInflater.from(getBaseContext()), this, factory.interceptors);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    /**
     * One step of the interceptor chain; proceed hands the request to the next interceptor.
     */
    static final class InterceptorChain implements Interceptor.Chain {
        private final List<Interceptor> interceptors;
        private final int index;
        private final InflateRequest request;

        InterceptorChain(List<Interceptor> interceptors, int index, InflateRequest request) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
        }

        @Override
        public InflateRequest request() {
            return request;
        }

        @Override
        public InflateResult proceed(InflateRequest request) {
            // Runs the interceptor at index with a chain one step further on, carrying the given
            // request. With three interceptors, chain 0 runs interceptor 0 with chain 1, and so on
            // up to interceptor 2 with chain 3; the last must answer without proceeding, as get(3)
            // would throw.
            return interceptors.get(index).intercept(new InterceptorChain(interceptors, index + 1, request));
        }
    }

    /**
     * Inflater whose factory runs the interceptor chain; clones keep the factory. Its fallback
     * creates the view itself, giving platform names without a package the android prefixes.
     */
    static final class PumpInflater extends LayoutInflater {
        /**
         * Tried in this order for names without a dot, with android.view. last.
         */
        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
        private final List<Interceptor> interceptors;

        private final FallbackViewCreator fallback = new FallbackViewCreator() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                try {
                    // A dotted name is a full class name. For View, all three prefixes fail and
                    // android.view.View is created; null means no class was found.
                    if (name.indexOf('.') != -1) {
                        return create(context, name, null, attrs);
                    }
                    for (String prefix : PREFIXES) {
                        try {
                            return create(context, name, prefix, attrs);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                    return create(context, name, "android.view.", attrs);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        };

        private final Factory2 factory = new Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                InflateRequest request = new InflateRequest(name, context, attrs, parent, fallback);
                // Each request enters at interceptor 0, and both overloads end here.
                return new InterceptorChain(interceptors, 0, request).proceed(request).view();
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        };

        PumpInflater(LayoutInflater original, Context context, List<Interceptor> interceptors) {
            super(original, context);
            this.interceptors = interceptors;
            // The super constructor copies the original's factories, and setFactory2 throws if one
            // is already set, so an existing Factory2 is kept; a clone thus keeps the factory
            // copied from this instance.
            if (getFactory2() == null) {
                setFactory2(factory);
            }
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new PumpInflater(this, newContext, interceptors);
        }

        private View create(Context context, String name, String prefix, AttributeSet attrs) throws ClassNotFoundException {
            // Only from API 29 does createView take the context.
            return Build.VERSION.SDK_INT >= 29 ? createView(context, name, prefix, attrs) : createView(name, prefix, attrs);
        }
    }
}
