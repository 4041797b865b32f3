// Stand-in for the integration platform's API: ids for timer jobs, unique in this process.
package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

public class TimerJobIDGenerator {
    private static final AtomicLong NEXT = new AtomicLong();

    private TimerJobIDGenerator() {
    }

    public static String generateID(String prefix) {
        return prefix + NEXT.incrementAndGet();
    }
}
