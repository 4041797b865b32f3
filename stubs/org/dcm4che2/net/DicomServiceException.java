// Stand-in for the DICOM library: a failed DIMSE operation, answered with its status and error comment.
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomServiceException extends IOException {
    private final DicomObject command;
    private final int status;

    public DicomServiceException(DicomObject command, int status, String comment) {
        super(comment);
        this.command = command;
        this.status = status;
    }

    /** The response command: the request's response with this status and comment. */
    public DicomObject getResponse() {
        DicomObject rsp = CommandUtils.mkRSP(command, status);
        if (getMessage() != null) {
            rsp.putString(org.dcm4che2.data.Tag.ErrorComment, org.dcm4che2.data.VR.LO, getMessage());
        }
        return rsp;
    }
}
