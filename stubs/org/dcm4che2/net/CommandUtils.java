// Stand-in for the DICOM library: building DIMSE response commands (PS3.7 section 9.3).
package org.dcm4che2.net;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class CommandUtils {
    public static final int NO_DATASET = 0x0101;
    private static volatile boolean includeUIDinRSP;

    /** Whether responses carry the Affected SOP Class UID of the request; applies JVM-wide. */
    public static void setIncludeUIDinRSP(boolean include) {
        includeUIDinRSP = include;
    }

    /** The response to a request: its command field with bit 15 set, the request's message id, no data set. */
    public static DicomObject mkRSP(DicomObject rq, int status) {
        DicomObject rsp = new BasicDicomObject();
        if (includeUIDinRSP) {
            rsp.putString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
        }
        rsp.putInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField) | 0x8000);
        rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID));
        rsp.putInt(Tag.CommandDataSetType, VR.US, NO_DATASET);
        rsp.putInt(Tag.Status, VR.US, status);
        return rsp;
    }
}
