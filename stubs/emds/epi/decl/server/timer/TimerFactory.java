// Stand-in for the integration platform's API: the timer services and the deployed timings,
// registered as "TimerService".
package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

public interface TimerFactory {
    TimerService lookupService(QualityOfService qos) throws EpiBaseException;

    /** Deploys the named timing with its period. */
    void registerTiming(String timing, PeriodicallyTimerBase period) throws EpiBaseException;

    void removeTiming(String timing) throws EpiBaseException;
}
