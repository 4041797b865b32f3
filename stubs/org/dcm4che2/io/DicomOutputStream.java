// Stand-in for the DICOM library: writes a data set without preamble, handing the encoding on to PixelMed.
package org.dcm4che2.io;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

/**
 * Only writeDataset and a no-op setter exist here; dcm4che2's DicomOutputStream also writes whole
 * files with preamble and meta information through writeDicomFile.
 */
public class DicomOutputStream extends FilterOutputStream {
    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    /** Has no effect: PixelMed writes every sequence and item with undefined length. */
    public void setExplicitSequenceLengthIfZero(boolean explicit) {
    }

    /** Writes the elements in tag order, group 0000 included, in the given transfer syntax. */
    public void writeDataset(DicomObject dataset, TransferSyntax ts) throws IOException {
        try {
            com.pixelmed.dicom.DicomOutputStream dout =
                    new com.pixelmed.dicom.DicomOutputStream(out, null, ts.uid());
            toAttributeList(dataset, null).write(dout, true);
            dout.flush();
        } catch (DicomException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static AttributeList toAttributeList(DicomObject dataset,
            com.pixelmed.dicom.SpecificCharacterSet cs) throws DicomException {
        String terms = dataset.getString(Tag.SpecificCharacterSet);
        if (terms != null)
            cs = new com.pixelmed.dicom.SpecificCharacterSet(terms.split("\\\\"));
        AttributeList list = new AttributeList();
        for (DicomElement e : dataset) {
            AttributeTag tag = new AttributeTag(e.tag() >>> 16, e.tag() & 0xffff);
            VR vr = e.vr();
            Attribute a;
            if (vr == VR.SQ) {
                SequenceAttribute seq = new SequenceAttribute(tag);
                for (int i = 0; i < e.countItems(); i++)
                    seq.addItem(toAttributeList(e.getDicomObject(i), cs));
                a = seq;
            } else {
                a = AttributeFactory.newAttribute(tag, vr.toString().getBytes(StandardCharsets.US_ASCII), cs);
                String text = e.getString(null, false);
                if (vr == VR.OB || vr == VR.UN)
                    a.setValues(e.getBytes());
                else if (vr == VR.OD || vr == VR.OF || vr == VR.OL || vr == VR.OV || vr == VR.OW)
                    a.setValues(e.getBytes(), dataset.bigEndian());
                else if (!text.isEmpty())
                    for (String v : text.split("\\\\", -1))
                        a.addValue(v);
            }
            list.put(a);
        }
        return list;
    }
}
