// Stand-in for the integration platform's API: runs timer jobs every period of a timing.
package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

public interface TimerService {
    /**
     * Runs job.execute() every period, first after one period, until unRegisterTimerEvent is called
     * with the job's identifier. The name and the timing say which channel and timing it belongs to.
     */
    void registerTimerJob(TimerJob job, String name, PeriodicallyTimerBase period, String timing)
            throws EpiBaseException;

    void unRegisterTimerEvent(String jobId) throws EpiBaseException;
}
