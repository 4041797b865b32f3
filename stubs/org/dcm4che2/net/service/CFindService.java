// Stand-in for the DICOM library: a C-FIND SCP that runs each query on an executor and can be cancelled.
package org.dcm4che2.net.service;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;

public abstract class CFindService extends DicomService {
    private static final Logger LOG = Logger.getLogger(CFindService.class.getName());
    private final Executor executor;

    public CFindService(String sopClass, Executor executor) {
        super(sopClass, 0x0020);
        this.executor = executor;
    }

    /** Returns the responses to the query keys; rsp is the response command to fill in. */
    protected abstract DimseRSP doCFind(Association as, int pcid, DicomObject cmd, DicomObject keys,
            DicomObject rsp) throws DicomServiceException;

    @Override
    public void onDimseRQ(Association as, int pcid, DicomObject cmd, DicomObject keys) {
        Find find = new Find(as, pcid, cmd, keys);
        as.addCancelHandler(find.messageId, find::cancel);
        executor.execute(find);
    }

    private class Find implements Runnable {
        private final Association as;
        private final int pcid;
        private final DicomObject cmd;
        private final DicomObject keys;
        private final int messageId;
        private DimseRSP rsp;
        private boolean cancelled;

        Find(Association as, int pcid, DicomObject cmd, DicomObject keys) {
            this.as = as;
            this.pcid = pcid;
            this.cmd = cmd;
            this.keys = keys;
            this.messageId = cmd.getInt(Tag.MessageID);
        }

        @Override
        public void run() {
            try {
                DimseRSP r;
                try {
                    r = doCFind(as, pcid, cmd, keys, CommandUtils.mkRSP(cmd, Status.Pending));
                } catch (DicomServiceException e) {
                    as.writeDimseRSP(pcid, e.getResponse(), null);
                    return;
                }
                synchronized (this) {
                    rsp = r;
                    if (cancelled) {
                        r.cancel(as);
                    }
                }
                while (true) {
                    DicomObject command;
                    DicomObject data;
                    synchronized (this) { // a cancel on the reader thread is seen by the next step
                        if (!r.next()) {
                            break;
                        }
                        command = r.getCommand();
                        data = r.getDataset();
                    }
                    as.writeDimseRSP(pcid, command, data);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "C-FIND from " + as.getCallingAET() + " failed", e);
                as.abort();
            } finally {
                as.removeCancelHandler(messageId);
            }
        }

        synchronized void cancel() {
            cancelled = true;
            try {
                if (rsp != null) {
                    rsp.cancel(as);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "C-CANCEL failed", e);
            }
        }
    }
}
