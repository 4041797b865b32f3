// Stand-in for the DICOM library: the character set of (0008,0005), handing on to PixelMed for decoding.
package org.dcm4che2.data;

public class SpecificCharacterSet {
    private final com.pixelmed.dicom.SpecificCharacterSet cs;

    SpecificCharacterSet(String[] terms) {
        cs = new com.pixelmed.dicom.SpecificCharacterSet(terms);
    }

    public String decode(byte[] bytes) {
        return cs.translateByteArrayToString(bytes, 0, bytes.length);
    }

    byte[] encode(String text) {
        try {
            return cs.translateStringToByteArray(text);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
