/*
 * Part of the stand-in platform: converts and compares field values the way the stand-in store
 * keeps them (long, int, BigDecimal, Boolean, Date, String, references as ids).
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Object convert(String type, Object v) {
        if (v instanceof DynamicObject && !"ref".equals(type) && !"any".equals(type)) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (type) {
            case "long":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "decimal":
                if (v == null || "".equals(v)) {
                    return BigDecimal.ZERO;
                }
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
            case "date":
                return v == null || v instanceof Date ? v : parseDate(v.toString());
            case "text":
                return v == null || v instanceof String ? v : v.toString();
            case "ref":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0L ? null : id;
            default:
                return v;
        }
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static Date parseDate(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    /** A value as it is compared: ids for objects, BigDecimal for numbers, text for characters. */
    public static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Compares two values; numbers with numbers or numeric text, booleans with "1"/"0". */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) convert("boolean", a), (Boolean) convert("boolean", b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
