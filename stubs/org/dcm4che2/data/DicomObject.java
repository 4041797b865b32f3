// Stand-in for the DICOM library: a DICOM data set (or sequence item), its elements in tag order.
package org.dcm4che2.data;

import java.util.Date;

public interface DicomObject extends Iterable<DicomElement> {

    boolean bigEndian();

    void bigEndian(boolean bigEndian);

    void setParent(DicomObject parent);

    /** The character set of (0008,0005) here or in an enclosing object, null when none is given. */
    SpecificCharacterSet getSpecificCharacterSet();

    boolean isEmpty();

    boolean contains(int tag);

    DicomElement get(int tag);

    /** The VR of the element held, else the dictionary's (UN for an unknown tag). */
    VR vrOf(int tag);

    /** The value as text, values joined by a backslash; null when absent. */
    String getString(int tag);

    /** The first value as a number; 0 when absent or empty. */
    int getInt(int tag);

    DicomElement putString(int tag, VR vr, String value);

    DicomElement putNull(int tag, VR vr);

    DicomElement putInt(int tag, VR vr, int value);

    DicomElement putBytes(int tag, VR vr, byte[] value);

    /** A date as DA, TM or DT text, in the default time zone. */
    DicomElement putDate(int tag, VR vr, Date value);

    /** A new empty sequence, to be filled by DicomElement.addDicomObject. */
    DicomElement putSequence(int tag);

    /** Attribute matching of PS3.4 C.2.2.2 of this object against the keys. */
    boolean matches(DicomObject keys, boolean ignoreCaseOfPN);

    /** Whether every key attribute is present, through sequence items. */
    boolean containsAll(DicomObject keys);

    /** A new object with only the attributes of the keys, through sequence items. */
    DicomObject subSet(DicomObject keys);
}
