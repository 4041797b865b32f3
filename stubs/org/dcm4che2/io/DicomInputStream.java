// Stand-in for the DICOM library: reads a data set without preamble, handing the decoding on to PixelMed.
package org.dcm4che2.io;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

public class DicomInputStream extends FilterInputStream {
    private TransferSyntax ts;

    /** The transfer syntax (one of the three native ones) is detected from the first element. */
    public DicomInputStream(InputStream in) {
        super(in.markSupported() ? in : new BufferedInputStream(in));
    }

    public DicomInputStream(InputStream in, TransferSyntax ts) {
        super(in);
        this.ts = ts;
    }

    /** Reads elements up to the end of the stream. */
    public DicomObject readDicomObject() throws IOException {
        if (ts == null)
            ts = detect();
        try {
            AttributeList list = new AttributeList();
            list.read(new com.pixelmed.dicom.DicomInputStream(in, ts.uid(), false));
            return toObject(list, ts.bigEndian());
        } catch (DicomException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Big endian when the group number reads smaller that way (data set groups are below 0x0100);
     * explicit VR when bytes 4 and 5 are two upper-case letters, as no implicit length starts so.
     */
    private TransferSyntax detect() throws IOException {
        in.mark(8);
        byte[] b = in.readNBytes(6);
        in.reset();
        if (b.length < 6)
            return TransferSyntax.ImplicitVRLittleEndian;
        int le = (b[0] & 0xff) | (b[1] & 0xff) << 8;
        int be = (b[1] & 0xff) | (b[0] & 0xff) << 8;
        if (be < le)
            return TransferSyntax.ExplicitVRBigEndian;
        boolean explicit = Character.isUpperCase((char) b[4]) && Character.isUpperCase((char) b[5]);
        return explicit ? TransferSyntax.ExplicitVRLittleEndian : TransferSyntax.ImplicitVRLittleEndian;
    }

    private static DicomObject toObject(AttributeList list, boolean bigEndian) throws DicomException {
        DicomObject result = new BasicDicomObject();
        result.bigEndian(bigEndian);
        for (Attribute a : list.values()) {
            int tag = a.getGroup() << 16 | a.getElement();
            VR vr = VR.of(a.getVRAsString());
            if (a instanceof SequenceAttribute) {
                SequenceAttribute seq = (SequenceAttribute) a;
                DicomElement e = result.putSequence(tag);
                for (int i = 0; i < seq.getNumberOfItems(); i++)
                    e.addDicomObject(toObject(seq.getItem(i).getAttributeList(), bigEndian));
            } else if (vr == VR.OB || vr == VR.UN) {
                result.putBytes(tag, vr, a.getVL() == 0 ? new byte[0] : a.getByteValues());
            } else if (vr == VR.OD || vr == VR.OF || vr == VR.OL || vr == VR.OV || vr == VR.OW) {
                result.putBytes(tag, vr, a.getVL() == 0 ? new byte[0] : a.getByteValues(bigEndian));
            } else {
                result.putString(tag, vr, a.getDelimitedStringValuesOrEmptyString());
            }
        }
        return result;
    }
}
