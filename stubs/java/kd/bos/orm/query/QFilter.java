// Stand-in for the host platform (kd.bos): a query condition, evaluated by the host stand-in
// against the stored rows. and/or nest in place and return this; AND binds before OR.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conditions are tested in memory against stored rows rather than turned into SQL. An "or" nest
 * closes the AND group built so far and opens a new one. For example, a.and(b).or(c) gives (a and
 * b) or c.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private boolean express;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** Compares a field with another column; column fxxx is field xxx. */
    public static QFilter sqlExpress(String property, String cp, String expression) {
        QFilter f = new QFilter(property, cp, expression);
        f.express = true;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The paths this condition and the ones nested in it name. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>(Collections.singletonList(property));
        if (express) {
            paths.add(value.toString().substring(1));
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).getPaths());
        }
        return paths;
    }

    /**
     * Whether a row matches. The resolver gives the values a path has on the row (several through
     * an entry: any of them may match), or null when the name is no path (a literal such as "1").
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean and = testSelf(resolver);
        boolean or = false;
        for (Object[] nest : nests) {
            if ("and".equals(nest[0])) {
                and = and && ((QFilter) nest[1]).test(resolver);
            } else {
                or = or || and;
                and = ((QFilter) nest[1]).test(resolver);
            }
        }
        return or || and;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> left = resolver.apply(property);
        if (left == null) {
            left = Collections.singletonList(property);
        }
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            boolean isNull = left.stream().allMatch(v -> v == null || "".equals(v));
            return "is null".equals(cp) == isNull;
        }
        List<Object> right = express ? resolver.apply(value.toString().substring(1)) : null;
        for (Object l : left) {
            if (express ? right.stream().anyMatch(r -> test(l, r)) : test(l, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object left, Object right) {
        switch (cp) {
            case "in":
                return values(right).stream().anyMatch(r -> Integer.valueOf(0).equals(compare(left, r)));
            case "not in":
                return left != null && values(right).stream().noneMatch(r -> Integer.valueOf(0).equals(compare(left, r)));
            case "like":
                return left != null && left.toString().matches(right.toString().replace("%", ".*").replace("_", "."));
            default:
                Integer c = compare(left, right);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown operator " + cp);
                }
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return Collections.singletonList(v);
    }

    /** Compares two values as numbers, dates, flags or text; null when either is missing. */
    public static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a) == flag(b) ? 0 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static long millis(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : Long.parseLong(v.toString());
    }

    private static boolean flag(Object v) {
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("cp", cp);
        map.put("v", value);
        map.put("x", express);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("n", list);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject map) {
        Object v = map.get("v");
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            v = array.stream().allMatch(o -> o instanceof String) ? array.toArray(new String[0]) : array.toArray();
        }
        QFilter f = new QFilter(map.getString("p"), map.getString("cp"), v);
        f.express = map.getBooleanValue("x");
        for (Object o : map.getJSONArray("n")) {
            JSONArray nest = (JSONArray) o;
            f.nests.add(new Object[]{nest.getString(0), fromMap(nest.getJSONObject(1))});
        }
        return f;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
