// Stand-in of the host platform: the request context (the current user) bound to the thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds a copy of the given context to the calling thread. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.currUserId = rc.currUserId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
