// Stand-in for the integration platform's API: runs a timer job one run at a time, under the job's id.
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.TimerJob;

public class SynchronizedTimerJob implements TimerJob {
    private static final long serialVersionUID = 1L;
    private TimerJob job;
    private Reference<?> owner;

    public SynchronizedTimerJob(TimerJob job, Reference<?> owner) {
        this.job = job;
        this.owner = owner;
    }

    public String getIdentifier() {
        return job.getIdentifier();
    }

    public String getDescription() {
        return job.getDescription() + " (" + owner + ")";
    }

    /** A run that starts while another run of the same job is still going waits for it. */
    public void execute() throws EpiBaseException {
        synchronized (job) {
            job.execute();
        }
    }
}
