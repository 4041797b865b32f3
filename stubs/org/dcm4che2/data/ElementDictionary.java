// Stand-in for the DICOM library: the data element dictionary, handing on to PixelMed's standard dictionary.
package org.dcm4che2.data;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

public final class ElementDictionary {
    private static final ElementDictionary INSTANCE = new ElementDictionary();
    private final DicomDictionary dict = DicomDictionary.StandardDictionary;

    private ElementDictionary() {
    }

    public static ElementDictionary getDictionary() {
        return INSTANCE;
    }

    /** The tag of a keyword such as "PatientName", -1 when the keyword is unknown. */
    public int tagForName(String keyword) {
        AttributeTag t = dict.getTagFromName(keyword);
        return t == null ? -1 : t.getGroup() << 16 | t.getElement();
    }

    /** The name of a tag such as "Patient's Name", null when the tag is unknown. */
    public String nameOf(int tag) {
        return dict.getFullNameFromTag(toAttributeTag(tag));
    }

    /** The description of a tag; an unknown tag has no keyword and VR "UN". */
    public DicomElementDescr elementDescrOf(int tag) {
        AttributeTag t = toAttributeTag(tag);
        return new DicomElementDescr(tag, dict.getNameFromTag(t), dict.getFullNameFromTag(t),
                vrOf(tag).toString(), null);
    }

    /** The dictionary VR of a tag, UN when unknown. */
    VR vrOf(int tag) {
        if ((tag & 0xffff) == 0)
            return VR.UL; // group length
        byte[] vr = dict.getValueRepresentationFromTag(toAttributeTag(tag));
        return vr == null ? VR.UN : VR.of(new String(vr, java.nio.charset.StandardCharsets.US_ASCII));
    }

    static AttributeTag toAttributeTag(int tag) {
        return new AttributeTag(tag >>> 16, tag & 0xffff);
    }
}
