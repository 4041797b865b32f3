// Stand-in for the DICOM library: the sequence of responses a DIMSE service sends for one request.
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public interface DimseRSP {
    /** Moves to the next response; false when there is none left. */
    boolean next() throws IOException, InterruptedException;

    DicomObject getCommand();

    /** The data set of the current response, or null. */
    DicomObject getDataset();

    /** Called when the peer sends a C-CANCEL-RQ for the request. */
    void cancel(Association association) throws IOException;
}
