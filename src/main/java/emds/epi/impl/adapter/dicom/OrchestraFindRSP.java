/*
 * Serves the responses to one DICOM C-FIND worklist query. The constructor runs the search through
 * the channel, and each next call sets the status for the next match in the shared response
 * command, while getDataset returns that match trimmed to the requested attributes. One closing
 * response carrying Cancel, ProcessingFailure or Success follows the matches, after which next
 * returns false. cancel only sets a flag, which the following next call turns into the closing
 * Cancel.
 */
package emds.epi.impl.adapter.dicom;

import java.io.IOException;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;

public class OrchestraFindRSP implements DimseRSP {

    private DicomInboundChannel channel;
    private DicomObject rsp;
    private DicomObject keys;
    private List<DicomObject> searchResult;
    /**
     * Index of the next match to return, or -1 once the closing response has been produced.
     */
    private int currentIndex;
    private DicomObject mwl;
    private boolean canceled;

    public OrchestraFindRSP(DicomInboundChannel channel, String callingAETitle,
            DicomObject cmd, DicomObject keys, DicomObject rsp)
            throws DicomServiceException {

        this.channel = channel;
        this.keys = keys;
        // Adds an empty SpecificCharacterSet key so that containsAll and subSet below treat the
        // character set as a requested attribute.
        if (! keys.contains(Tag.SpecificCharacterSet)) {
            keys.putNull(Tag.SpecificCharacterSet, VR.CS);
        }
        this.rsp = rsp;
        try {
            searchResult = channel.searchDicom(keys, callingAETitle);
            currentIndex = 0;
            canceled = false;
        } catch (Exception e) {
            // Any failure during the search becomes a ProcessingFailure for the whole request.
            throw new DicomServiceException(cmd, Status.ProcessingFailure, e.getMessage());
        }

    }

    @Override
    public boolean next() throws IOException, InterruptedException {
        if (currentIndex < 0) {
            return false;
        }
        if (canceled) {
            rsp.putInt(Tag.Status, VR.US, Status.Cancel);
        } else {
            if (searchResult == null) {
                rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
                rsp.putString(Tag.ErrorComment, VR.LO, channel.getLastError());
            } else {
                if (currentIndex < searchResult.size()) {
                    mwl = searchResult.get(currentIndex++);
                    if (! mwl.contains(Tag.SpecificCharacterSet)) {
                        mwl.putNull(Tag.SpecificCharacterSet, VR.CS);
                    }
                    // PendingWarning marks a match that lacks some requested key attribute.
                    rsp.putInt(Tag.Status, VR.US,
                            mwl.containsAll(keys)
                            ? Status.Pending
                            : Status.PendingWarning); 

                    return true;
                } else {
                    // Success is the final response after the last match.
                    rsp.putInt(Tag.Status, VR.US, Status.Success);
                }
            }
        }
        mwl = null;
        currentIndex = -1;
        searchResult = null;
        return true;
    }

    @Override
    public DicomObject getCommand() {
        return rsp;
    }

    @Override
    public DicomObject getDataset() {
        return mwl != null ? mwl.subSet(keys) : null;
    }

    @Override
    public void cancel(Association association) throws IOException {
        canceled = true;
        searchResult = null;
    }
}
