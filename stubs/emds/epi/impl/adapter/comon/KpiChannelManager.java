// Stand-in for the integration platform's API: the invocation counters of one channel.
package emds.epi.impl.adapter.comon;

import java.util.concurrent.atomic.AtomicInteger;

public class KpiChannelManager {
    private AtomicInteger started = new AtomicInteger();
    private AtomicInteger ok = new AtomicInteger();
    private AtomicInteger failed = new AtomicInteger();

    public void onInvocationStart() {
        started.incrementAndGet();
    }

    public void onInvocationOk() {
        ok.incrementAndGet();
    }

    public void onInvocationErr() {
        failed.incrementAndGet();
    }

    public void onResetChannel() {
        started.set(0);
        ok.set(0);
        failed.set(0);
    }

    public int getStarted() {
        return started.get();
    }

    public int getOk() {
        return ok.get();
    }

    public int getFailed() {
        return failed.get();
    }

    @Override
    public String toString() {
        return "started " + started + ", ok " + ok + ", failed " + failed;
    }
}
