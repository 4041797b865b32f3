package emds.epi.impl.adapter.dicom;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the threads of a channel's executor, named after the DICOM device and counted for the
 * channel's state.
 */
public class DicomThreadFactory implements ThreadFactory {
    private String deviceName;
    private AtomicInteger createdThreads = new AtomicInteger();

    public DicomThreadFactory(String deviceName) {
        this.deviceName = deviceName;
    }

    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, deviceName + "-" + createdThreads.incrementAndGet());
    }

    public int getCreatedThreads() {
        return createdThreads.get();
    }
}
