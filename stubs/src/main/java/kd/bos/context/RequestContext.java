/*
 * Stand-in for the platform's request context: the current user, whose id the start takes from
 * the system property kd.userid (default 1).
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.userid", 1L);
    }
}
