/* Stand-in for the kd.bos platform (not the platform itself): the current session; the host's start sets the user. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The id of the current request: one per thread here (the host's start runs one request per thread). */
    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }
}
