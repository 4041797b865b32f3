// Stand-in for the DICOM library: the three native (uncompressed) transfer syntaxes.
package org.dcm4che2.data;

public final class TransferSyntax {
    public static final TransferSyntax ImplicitVRLittleEndian =
            new TransferSyntax(UID.ImplicitVRLittleEndian, false);
    public static final TransferSyntax ExplicitVRLittleEndian =
            new TransferSyntax(UID.ExplicitVRLittleEndian, false);
    public static final TransferSyntax ExplicitVRBigEndian =
            new TransferSyntax(UID.ExplicitVRBigEndian, true);

    private final String uid;
    private final boolean bigEndian;

    private TransferSyntax(String uid, boolean bigEndian) {
        this.uid = uid;
        this.bigEndian = bigEndian;
    }

    /** The transfer syntax of a UID; any other than the three native ones is refused. */
    public static TransferSyntax valueOf(String uid) {
        for (TransferSyntax ts : new TransferSyntax[] {
                ImplicitVRLittleEndian, ExplicitVRLittleEndian, ExplicitVRBigEndian }) {
            if (ts.uid.equals(uid))
                return ts;
        }
        throw new IllegalArgumentException("Unsupported transfer syntax: " + uid);
    }

    public String uid() {
        return uid;
    }

    public boolean bigEndian() {
        return bigEndian;
    }
}
