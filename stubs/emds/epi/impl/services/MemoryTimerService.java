// Stand-in for the integration platform's timer service: keeps the deployed timings and runs the
// registered jobs on daemon threads, the same service for every quality of service.
package emds.epi.impl.services;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryTimerService implements TimerFactory, TimerService {
    private static final Logger LOG = Logger.getLogger("emds.runtime.timer");
    private Map<String, PeriodicallyTimerBase> timings = new ConcurrentHashMap<>();
    private Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    public TimerService lookupService(QualityOfService qos) {
        return this;
    }

    public void registerTiming(String timing, PeriodicallyTimerBase period) {
        timings.put(timing, period);
    }

    public void removeTiming(String timing) {
        timings.remove(timing);
    }

    /** The deployed timings by name. */
    public Map<String, PeriodicallyTimerBase> getTimings() {
        return new HashMap<>(timings);
    }

    /** The ids of the registered jobs. */
    public Set<String> getJobIds() {
        return new HashSet<>(jobs.keySet());
    }

    public synchronized void registerTimerJob(TimerJob job, String name, PeriodicallyTimerBase period, String timing) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "timer");
                thread.setDaemon(true);
                return thread;
            });
        }
        long millis = period.getAmount() * switch (period.getUnit()) {
            case MINUTE -> 60_000L;
            case HOUR -> 3_600_000L;
            case DAY -> 86_400_000L;
        };
        ScheduledFuture<?> old = jobs.put(job.getIdentifier(), executor.scheduleAtFixedRate(() -> {
            try {
                job.execute();
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "timer job " + job.getDescription() + " of " + name + " failed", e);
            }
        }, millis, millis, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
        LOG.info("registered " + job.getDescription() + " for " + name + " (" + timing + ") every " + period.getAmount()
                + " " + period.getUnit());
    }

    public void unRegisterTimerEvent(String jobId) {
        ScheduledFuture<?> future = jobs.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }
}
