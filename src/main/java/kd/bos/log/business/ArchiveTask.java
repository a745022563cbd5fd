/*
 * Scheduled entry point for one archive pass: each execution builds a new ArchiveJobService and
 * runs it, without reading the context or custom parameters.
 */
package kd.bos.log.business;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.log.business.etl.ArchiveJobService;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Scheduled job that archives the old operation logs.
 */
public class ArchiveTask extends AbstractTask {

    @Override
    public void execute(RequestContext rc, Map<String, Object> customParams) throws KDException {
        new ArchiveJobService().execute();
    }
}
