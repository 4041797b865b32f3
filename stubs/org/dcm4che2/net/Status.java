// Stand-in for the DICOM library: DIMSE status codes (PS3.7 annex C).
package org.dcm4che2.net;

public class Status {
    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;
    public static final int Cancel = 0xFE00;
    public static final int ProcessingFailure = 0x0110;
}
