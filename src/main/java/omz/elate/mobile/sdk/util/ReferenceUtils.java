/*
 * Tells whether a weak reference exists and still holds its object.
 */
package omz.elate.mobile.sdk.util;

import java.lang.ref.WeakReference;

public class ReferenceUtils {
    public static boolean isAlive(WeakReference<?> ref) {
        return ref != null && ref.get() != null;
    }
}
