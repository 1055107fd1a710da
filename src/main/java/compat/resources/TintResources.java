/*
 * Resolves drawables and ColorStateLists with a backport for older Android. On older releases it
 * checks a cache keyed weakly by Context and then by resource id, inflates the XML itself on a
 * miss, caches the result, and finally falls back to ContextCompat. Each entry keeps the
 * Configuration it was built under, and a lookup under a different Configuration drops it so the
 * list is inflated again. All cache access goes through cacheLock.
 */
package compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

public abstract class TintResources {
    /**
     * Holds one TypedValue per thread, reused by isColorResource so a lookup needn't allocate and
     * concurrent threads don't overwrite each other's value.
     */
    private static final ThreadLocal typedValueCache = new ThreadLocal();

    /**
     * Weak Context keys let an entry disappear once its Context is collected; each value is a
     * SparseArray from resource id to CachedConfigEntry.
     */
    private static final WeakHashMap colorStateListCache = new WeakHashMap(0);
    /**
     * WeakHashMap and SparseArray aren't thread-safe, and lookups can also remove entries, so
     * reads and writes both lock here.
     */
    private static final Object cacheLock = new Object();

    @SuppressWarnings("unchecked")
    private static void cacheColorStateList(Context ctx, int resId, ColorStateList colorStateList)
    {
        synchronized (cacheLock) {
            WeakHashMap weaked = colorStateListCache;
            SparseArray entry = (SparseArray) weaked.get(ctx);
            if (entry == null) {
                entry = new SparseArray();
                weaked.put(ctx, entry);
            }
            // SparseArray.append replaces an existing entry for the same id, so caching a list
            // again overwrites the old entry rather than duplicating it.
            entry.append(resId, new CachedConfigEntry(colorStateList, ctx.getResources().getConfiguration()));
        }
    }

    /**
     * Get a cached ColorStateList entry
     * @param ctx {@link Context}
     * @param resId color resource id
     * @return Found {@link ColorStateList}
     */
    @SuppressWarnings("unchecked")
    private static ColorStateList getCachedColorStateList(Context ctx, int resId)
    {
        synchronized (cacheLock) {
            WeakHashMap weaked = colorStateListCache;
            SparseArray entry = (SparseArray) weaked.get(ctx);
            if (entry != null && entry.size() > 0) {
                CachedConfigEntry configEntry = (CachedConfigEntry) entry.get(resId);
                if (configEntry != null) {
                    if (configEntry.configuration.equals(ctx.getResources().getConfiguration())) {
                        return configEntry.colorStateList;
                    } else {
                        // A stale entry, for example one cached before a locale or orientation
                        // change, is removed and null is returned so the caller inflates afresh.
                        entry.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId)
    {
        // A plain color value has no XML to parse; returning null sends getColorStateList on to
        // ContextCompat.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources res = context.getResources();
        XmlResourceParser xml = res.getXml(resId);

        try {
            return ColorStateListInflaterCompat.createFromXml(res, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);

        } finally {
            // Closing in finally releases the parser whether inflation succeeds or fails.
            xml.close();
        }

        return null;
    }

    private static boolean isColorResource(Context ctx, int resId)
    {
        Resources res = ctx.getResources();
        TypedValue value = getTypedValue();

        // true resolves references, so an id pointing at another color is judged by its final
        // value.
        res.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static TypedValue getTypedValue()
    {
        TypedValue tv = (TypedValue) typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    public static Drawable getDrawable(Context ctx, int resId)
    {
        return ResourceManagerInternal.get().getDrawable(ctx, resId);
    }

    public static ColorStateList getColorStateList(Context ctx, int resId)
    {
        // From API 23, Context.getColorStateList resolves themed lists itself, and the cache is
        // bypassed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ctx.getColorStateList(resId);

        ColorStateList colorStateList;

        colorStateList = getCachedColorStateList(ctx, resId);
        if (colorStateList != null) {
            return colorStateList;
        }

        colorStateList = inflateColorStateList(ctx, resId);
        if (colorStateList != null) {
            cacheColorStateList(ctx, resId, colorStateList);
            return colorStateList;
        }

        // Finally fall back to the compat lookup
        return ContextCompat.getColorStateList(ctx, resId);
    }

    private static class CachedConfigEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CachedConfigEntry(ColorStateList colorStateList, Configuration configuration)
        {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
