/*
 * Handles Modality Worklist FIND requests: for each C-FIND it notifies the owning
 * DicomInboundChannel and returns an OrchestraFindRSP built from that channel, the calling AE
 * title, the command and the query keys.
 */
package emds.epi.impl.adapter.dicom;

import java.util.concurrent.Executor;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.service.CFindService;

/** Answer an incoming Find - request from a modality. */
public class DicomFindService extends CFindService
{
    private DicomInboundChannel channel;

    public DicomFindService(Executor executor, DicomInboundChannel channel)
    {
        super(UID.ModalityWorklistInformationModelFIND, executor);
        this.channel = channel;
    }

    @Override
    protected DimseRSP doCFind(Association as, int pcid, DicomObject cmd,
                               DicomObject keys, DicomObject rsp)
                                       throws DicomServiceException
    {
        // notify the channel about the incoming request
        channel.sendNotification(as, pcid, cmd, keys);
        return new OrchestraFindRSP(channel, as.getCallingAET(), cmd, keys, rsp);
    }
}
