/*
 * Returns a ColorStateList for a resource and caches inflated lists per Context below API level M.
 * getColorStateList checks the cache first, then inflates the XML and stores the result, and
 * otherwise falls back to ContextCompat. Each entry records the Configuration it was made under,
 * and getFromCache drops an entry whose Configuration no longer matches. All cache access holds
 * CACHE_LOCK, and Context keys are weakly held, so a Context's entries vanish once that Context is
 * collected.
 */
package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorStateListCache {
    /**
     * Gives each thread one reusable TypedValue, so isColorType avoids a new allocation on every
     * call without sharing a mutable object across threads.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    /**
     * WeakHashMap is not thread-safe on its own, which is why every read and write here happens
     * inside CACHE_LOCK.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> CACHE = new WeakHashMap<>(0);
    private static final Object CACHE_LOCK = new Object();


    public static ColorStateList getColorStateList(final Context context, final int resId) {
        // From API 23 onward the platform method is called directly and nothing is added to the
        // local cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList csl = getFromCache(context, resId);
            if (csl != null) {
                return csl;
            }

            csl = loadColorStateList(context, resId);
            if (csl != null) {
                addToCache(context, resId, csl);
                return csl;
            }

            // Reached for inline color values, where loadColorStateList returns null, and for XML
            // that failed to inflate; nothing is cached on this path.
            return androidx.core.content.ContextCompat.getColorStateList(context, resId);
        }
    }

    /**
     * Add a new {@link ColorStateList} to the cache for the specific {@code resId}.
     */
    private static void addToCache(Context context, int resId, @NonNull ColorStateList entry) {
        synchronized (CACHE_LOCK) {
            final WeakHashMap<Context, SparseArray<CacheEntry>> cache = CACHE;
            SparseArray<CacheEntry> entries = cache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                cache.put(context, entries);
            }
            // SparseArray.append replaces any existing value for the same resId.
            entries.append(resId, new CacheEntry(entry, context.getResources().getConfiguration()));
        }
    }

    /**
     * @return A ColorStateList if it is in the cache, otherwise {@code null}
     */
    @Nullable
    private static ColorStateList getFromCache(Context context, int resId) {
        synchronized (CACHE_LOCK) {
            final SparseArray<CacheEntry> entries = CACHE.get(context);
            if (entries == null || entries.size() <= 0) return null;

            CacheEntry entry = entries.get(resId);
            if (entry != null) {
                // Check the configuration hasn't changed.
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    return entry.colorStateList;
                } else {
                    // If it has changed, remove the cached value.
                    entries.remove(resId);
                }
            }
            return null;
        }
    }

    @Nullable
    public static Drawable getDrawable(Context context, int resId) {
        // Passes straight through to the ResourceManagerInternal singleton; this class caches
        // nothing for drawables.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TYPED_VALUE.set(tv);
        }
        return tv;
    }

    private static boolean isColorType(Context c, int resId) {
        final Resources r = c.getResources();
        final TypedValue value = getTypedValue();
        // resolveRefs is true, so a color that points to another resource is followed to its final
        // value before the type is checked.
        r.getValue(resId, value, true);
        // The color-int type range covers plain #rgb, #argb, #rrggbb and #aarrggbb values, meaning
        // the resource is a single color rather than an XML selector.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Inflate a ColorStateList from the color state list XML specified by the given {@code
     * resourceId}.
     *
     * @return The inflated ColorStateList, or {@code null} if failed.
     */
    @Nullable
    private static ColorStateList loadColorStateList(Context context, int resourceId) {
        if (isColorType(context, resourceId)) {
            // Handle inline color definitions.
            return null;
        }
        final Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resourceId);
        try {
            // Any inflation error is swallowed and reported as null, which sends getColorStateList
            // to its ContextCompat fallback.
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            return null;
        } finally {
            // The parser is closed on every path, including after a successful return.
            parser.close();
        }
    }

    /**
     * Wrapper for a ColorStateList and the Configuration that it was created with.
     */
    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList csl, Configuration config) {
            colorStateList = csl;
            configuration = config;
        }
    }
}
