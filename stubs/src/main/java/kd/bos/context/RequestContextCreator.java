// Stand-in for the host's context creator: a copy of the current thread's context for a pooled thread.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        return current != null ? current.copy() : new RequestContext();
    }
}
