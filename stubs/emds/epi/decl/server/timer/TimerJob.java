// Stand-in for the integration platform's API: a job the timer service runs periodically.
package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

public interface TimerJob extends Serializable {
    /** The id the job is registered and unregistered under. */
    String getIdentifier();

    String getDescription();

    void execute() throws EpiBaseException;
}
