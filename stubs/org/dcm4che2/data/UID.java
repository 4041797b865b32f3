// Stand-in for the DICOM library: unique identifiers of PS3.6 Annex A named by the project and the network part.
package org.dcm4che2.data;

public final class UID {
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String VerificationSOPClass = "1.2.840.10008.1.1";
    public static final String ModalityWorklistInformationModelFIND = "1.2.840.10008.5.1.4.31";

    private UID() {
    }
}
