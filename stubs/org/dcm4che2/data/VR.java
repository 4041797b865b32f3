// Stand-in for the DICOM library: the value representations of PS3.5 6.2, compared by identity.
package org.dcm4che2.data;

public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FL, FD, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST,
    SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

    /** The VR of a two-letter code; unknown codes give UN, the ambiguous "XS" US and "XO"/"OX" OW. */
    public static VR of(String code) {
        if (code == null)
            return UN;
        switch (code) {
            case "XS": return US;
            case "XO": case "OX": return OW;
            default:
                try {
                    return valueOf(code);
                } catch (IllegalArgumentException e) {
                    return UN;
                }
        }
    }
}
