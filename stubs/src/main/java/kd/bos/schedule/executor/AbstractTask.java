// Stand-in for the host's scheduled task base: the scheduler calls execute with a context and parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;
}
