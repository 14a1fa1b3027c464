/*
 * Stand-in for the platform's extension point proxy. The platform hands in the extensions that
 * are registered for an SDK interface; here they are looked up with java.util.ServiceLoader, and
 * since none is registered the callers' own path runs alone.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type);
    }

    /** Calls each registered extension and gives back what each call returned. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : ServiceLoader.load(type)) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
