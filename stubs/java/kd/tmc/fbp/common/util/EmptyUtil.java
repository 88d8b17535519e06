// Replacement for the maker's treasury library (kd.tmc.fbp): emptiness checks used all over the plug-ins.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * Null, blank text, an empty collection, map or array, and a numeric zero (0, 0L,
     * BigDecimal zero in any scale) are empty. Anything else (a DynamicObject, a date, a boolean)
     * is not.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0;
        }
        if (obj instanceof Double || obj instanceof Float) {
            return ((Number) obj).doubleValue() == 0D;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
