package bratania.android.lockpattern.utils;

import android.content.Context;
import android.util.TypedValue;

import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.NonNull;

/**
 * Helpers about resources.
 */
public class ResourceUtils
{

    private ResourceUtils()
    {
    }

    /**
     * Resolves the resource id of an attribute defined by {@code attrResId}.
     *
     * @param context the context.
     * @param attrResId id of the attribute to resolve.
     * @return the resource id, or {@code 0} if cannot be resolved.
     */
    public static int resolveResourceId(@NonNull Context context, @AttrRes int attrResId)
    {
        return resolveResourceId(context, attrResId, 0);
    }

    /**
     * Resolves the resource id of an attribute defined by {@code attrResId}.
     *
     * @param context the context.
     * @param attrResId id of the attribute to resolve.
     * @param defaultResourceId the default resource id.
     * @return the resource id. If cannot resolve, return {@code defaultResourceId}.
     */
    public static int resolveResourceId(@NonNull Context context, @AttrRes int attrResId, int defaultResourceId)
    {
        TypedValue outValue = new TypedValue();
        // Passing true follows references, so the id of the final resource is returned rather than
        // that of an intermediate attribute.
        if (context.getTheme().resolveAttribute(attrResId, outValue, true))
            return outValue.resourceId;
        // Reached when the current theme does not define the attribute.
        return defaultResourceId;
    }

}
