// Stand-in for the DICOM library: a DIMSE service for one SOP class and request command, registered with an application entity.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;

public abstract class DicomService {
    private final String sopClass;
    private final int commandField;

    protected DicomService(String sopClass, int commandField) {
        this.sopClass = sopClass;
        this.commandField = commandField;
    }

    public String getSopClass() {
        return sopClass;
    }

    /** The command field of the requests this service answers. */
    public int getCommandField() {
        return commandField;
    }

    /** Handles a request that came in on the association's presentation context pcid. */
    public abstract void onDimseRQ(Association as, int pcid, DicomObject cmd, DicomObject data) throws IOException;
}
