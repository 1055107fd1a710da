/*
 * Creates a view by reflection from a fully qualified class name, serving as the fallback creator
 * during inflation. It looks for a public constructor taking a Context and an AttributeSet and,
 * failing that, one taking only a Context. The listed reflection failures are printed and give
 * null; any other throwable is rethrown without being wrapped.
 */
package app.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import io.github.inflationx.viewpump.FallbackViewCreator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ViewInflater implements FallbackViewCreator {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Constructor signatures for the lookups below; each lookup is passed a copy.
     */
    private static final Class[] CONTEXT_SIGNATURE = {Context.class};
    private static final Class[] CONTEXT_ATTRS_SIGNATURE = {Context.class, AttributeSet.class};

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attributeSet) {
        try {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(context, "context");
            try {
                // forName resolves the name with the caller's class loader; a class that is not a
                // View throws ClassCastException, which is not among the exceptions caught below
                // and so is rethrown.
                Class clazz = Class.forName(name).asSubclass(View.class);
                Constructor constructor;
                Object[] args;
                try {
                    Class[] signature = CONTEXT_ATTRS_SIGNATURE;
                    // getConstructor finds only public constructors; NoSuchMethodException
                    // switches to the Context-only form, and if that is missing too the outer
                    // catch returns null.
                    constructor = clazz.getConstructor(Arrays.copyOf(signature, signature.length));
                    Intrinsics.checkNotNullExpressionValue(constructor, "clazz.getConstructor(*CONSTRUCTOR_SIGNATURE_2)");
                    args = new Object[]{context, attributeSet};
                } catch (NoSuchMethodException unused) {
                    Class[] signature = CONTEXT_SIGNATURE;
                    constructor = clazz.getConstructor(Arrays.copyOf(signature, signature.length));
                    Intrinsics.checkNotNullExpressionValue(constructor, "clazz.getConstructor(*CONSTRUCTOR_SIGNATURE_1)");
                    args = new Context[]{context};
                }
                // Lets newInstance call the public constructor even when the class itself is not
                // public.
                constructor.setAccessible(true);
                return (View) constructor.newInstance(Arrays.copyOf(args, args.length));
            } catch (Exception e) {
                // InvocationTargetException covers exceptions thrown by the view's own
                // constructor, so those also give null instead of propagating.
                if ((e instanceof ClassNotFoundException) || (e instanceof NoSuchMethodException) || (e instanceof IllegalAccessException) || (e instanceof InstantiationException) || (e instanceof InvocationTargetException)) {
                    e.printStackTrace();
                    return null;
                }
                throw e;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; its return type only lets this line use throw, and the
            // original throwable propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it cannot fail and the exact throwable is
        // thrown.
        throw (T) thrown;
    }
}
