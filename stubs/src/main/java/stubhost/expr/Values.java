/* Stand-in for the host platform: value conversion and comparison shared by the expression evaluator and DataSet rows. */
package stubhost.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class Values {
    private Values() {
    }

    public static boolean isIntegral(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
                || o instanceof BigInteger;
    }

    public static BigDecimal toDecimal(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof BigInteger) {
            return new BigDecimal((BigInteger) o);
        }
        if (isIntegral(o)) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            return BigDecimal.valueOf(((Number) o).doubleValue());
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof Date) {
            return BigDecimal.valueOf(((Date) o).getTime());
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s);
    }

    public static Long toLong(Object o) {
        BigDecimal d = toDecimal(o);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object o) {
        BigDecimal d = toDecimal(o);
        return d == null ? null : d.intValue();
    }

    public static Double toDouble(Object o) {
        BigDecimal d = toDecimal(o);
        return d == null ? null : d.doubleValue();
    }

    public static Boolean toBoolean(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toStr(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        return o.toString();
    }

    public static Date toDate(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) o).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (o instanceof LocalDate) {
            return Date.from(((LocalDate) o).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] fmts = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
        for (String f : fmts) {
            if (f.length() == s.length() || (f.length() == s.length() + 2 && f.contains("SSS"))) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(f);
                    sdf.setLenient(false);
                    return sdf.parse(s);
                } catch (ParseException e) {
                    // try next
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static Timestamp toTimestamp(Object o) {
        Date d = toDate(o);
        if (d == null || d instanceof Timestamp) {
            return (Timestamp) d;
        }
        return new Timestamp(d.getTime());
    }

    private static boolean isNumeric(Object o) {
        return o instanceof Number;
    }

    /** SQL-like equality: numbers numerically, dates by time, strings against numbers by number. */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return compare(a, b) == 0;
    }

    /** Orders two non-null values of compatible kinds; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(toBoolean(a)), Boolean.TRUE.equals(toBoolean(b)));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (isNumeric(a) || isNumeric(b)) {
            try {
                BigDecimal x = toDecimal(a);
                BigDecimal y = toDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // fall through to text
            }
            return toStr(a).compareTo(toStr(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Key used for grouping, distinct and join equality. */
    public static Object key(Object o) {
        if (o instanceof Number) {
            BigDecimal d = toDecimal(o).stripTrailingZeros();
            return d.signum() == 0 ? BigDecimal.ZERO : d;
        }
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o;
    }

    public static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            boolean numA = !(a instanceof String) || looksNumeric((String) a);
            boolean numB = !(b instanceof String) || looksNumeric((String) b);
            if (!numA || !numB) {
                return toStr(a) + toStr(b);
            }
        }
        if ((op == '+' || op == '-') && a instanceof Date && !(b instanceof Date)) {
            long days = toDecimal(b).multiply(BigDecimal.valueOf(86400000L)).longValue();
            return new Timestamp(((Date) a).getTime() + (op == '+' ? days : -days));
        }
        if (op == '-' && a instanceof Date && b instanceof Date) {
            return BigDecimal.valueOf(((Date) a).getTime() - ((Date) b).getTime())
                    .divide(BigDecimal.valueOf(86400000L), 10, RoundingMode.HALF_UP);
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        boolean dbl = (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+':
                return narrow(x.add(y), integral, dbl);
            case '-':
                return narrow(x.subtract(y), integral, dbl);
            case '*':
                return narrow(x.multiply(y), integral, dbl);
            case '/':
                if (y.signum() == 0) {
                    return null;
                }
                BigDecimal q = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                if (q.scale() < 0) {
                    q = q.setScale(0);
                }
                return integral ? q : narrow(q, false, dbl);
            case '%':
                if (y.signum() == 0) {
                    return null;
                }
                return narrow(x.remainder(y), integral, dbl);
            default:
                throw new IllegalArgumentException("operator " + op);
        }
    }

    private static boolean looksNumeric(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Object narrow(BigDecimal v, boolean integral, boolean dbl) {
        if (integral) {
            return v.longValue();
        }
        if (dbl) {
            return v.doubleValue();
        }
        return v;
    }

    public static Object negate(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Integer) {
            return -(Integer) a;
        }
        if (a instanceof Long) {
            return -(Long) a;
        }
        if (a instanceof Double) {
            return -(Double) a;
        }
        return toDecimal(a).negate();
    }

    public static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        String p = toStr(pattern);
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(toStr(value)).matches();
    }
}
