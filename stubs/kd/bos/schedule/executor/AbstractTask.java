// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: a task the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext rc, Map<String, Object> customParams) throws KDException;
}
