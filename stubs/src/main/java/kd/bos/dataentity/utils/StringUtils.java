/*
 * Stand-in for the platform's string utilities.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static String join(Object[] items) {
        return join(items, "");
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? separator : "").append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }
}
