// Stand-in for the host's query filter: property, operator (=, !=, <, <=, >, >=, in) and value, with and/or
// conditions applied left to right; numbers compare as numbers and dates as dates.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*([^\\s!<>=]+)\\s*(!=|<>|<=|>=|=|<|>)\\s*(.+?)\\s*");

    private final Object left;
    private final String cp;
    private final Object right;
    private final List<Object[]> nests = new ArrayList<>();
    private Set<Object> inKeys;

    public QFilter(String property, String cp, Object value) {
        this(new Field(property), cp.trim().toLowerCase(), value);
    }

    private QFilter(Object left, String cp, Object right) {
        this.left = left;
        this.cp = cp;
        this.right = right;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("无法解析过滤条件: " + expression);
        }
        int[] next = {0};
        return new QFilter(operand(m.group(1), params, next), m.group(2), operand(m.group(3), params, next));
    }

    /**
     * The text is parsed as a plain expression, as for of; the host method instead reads the
     * serialized form written by toSerializedString.
     */
    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    private static Object operand(String text, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return params[next[0]++];
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return new Field(text);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates this filter on one row, whose values the function gives by property name (used by the stand-in's queries). */
    public boolean test(Function<String, Object> row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> row) {
        Object l = value(left, row);
        if ("in".equals(cp)) {
            if (inKeys == null) {
                Set<Object> keys = new HashSet<>();
                Collection<?> values = right instanceof Collection ? (Collection<?>) right : Arrays.asList((Object[]) right);
                for (Object v : values) {
                    keys.add(key(v));
                }
                inKeys = keys;
            }
            return l != null && inKeys.contains(key(l));
        }
        Object r = value(right, row);
        boolean equal = key(l).equals(key(r));
        switch (cp) {
            case "=":
                return equal;
            case "!=":
            case "<>":
                return !equal;
            // A compare type other than those listed, such as like, lands here and is tested as
            // >=; the host class treats like as its own operator.
            default:
                if (l == null || r == null) {
                    return false;
                }
                int c = compare(l, r);
                return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
        }
    }

    private static Object value(Object operand, Function<String, Object> row) {
        return operand instanceof Field ? row.apply(((Field) operand).name) : operand;
    }

    /** Orders two values: numbers as numbers, dates as dates, the rest as text; null first (used by the stand-in's queries). */
    public static int compare(Object a, Object b) {
        Object ka = key(a);
        Object kb = key(b);
        if (ka == NULL || kb == NULL) {
            return ka == kb ? 0 : ka == NULL ? -1 : 1;
        }
        if (ka instanceof BigDecimal && kb instanceof BigDecimal) {
            return ((BigDecimal) ka).compareTo((BigDecimal) kb);
        }
        if (ka instanceof Date && kb instanceof Date) {
            return Long.compare(((Date) ka).getTime(), ((Date) kb).getTime());
        }
        return ka.toString().compareTo(kb.toString());
    }

    private static final Object NULL = new Object();

    private static Object key(Object v) {
        if (v == null) {
            return NULL;
        }
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(left).append(' ').append(cp).append(' ').append(right);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }

    private static class Field {
        final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
