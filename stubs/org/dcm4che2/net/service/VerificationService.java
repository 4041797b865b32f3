// Stand-in for the DICOM library: the Verification SOP class SCP, answering C-ECHO-RQ with success.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Status;

public class VerificationService extends DicomService {
    public VerificationService() {
        super(UID.VerificationSOPClass, 0x0030);
    }

    @Override
    public void onDimseRQ(Association as, int pcid, DicomObject cmd, DicomObject data) throws IOException {
        as.writeDimseRSP(pcid, CommandUtils.mkRSP(cmd, Status.Success), null);
    }
}
