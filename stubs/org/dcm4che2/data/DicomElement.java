// Stand-in for the DICOM library: one data element - text values, bytes (OB, OW, ... UN) or sequence items.
package org.dcm4che2.data;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class DicomElement {
    private final int tag;
    private final VR vr;
    private final String text;
    private final byte[] bytes;
    private final List<DicomObject> items;
    private final DicomObject owner;

    DicomElement(int tag, VR vr, String text, byte[] bytes, DicomObject owner) {
        this.tag = tag;
        this.vr = vr;
        this.text = text;
        this.bytes = bytes;
        this.items = vr == VR.SQ ? new ArrayList<>() : null;
        this.owner = owner;
    }

    static boolean isBulk(VR vr) {
        return vr == VR.OB || vr == VR.OD || vr == VR.OF || vr == VR.OL || vr == VR.OV
                || vr == VR.OW || vr == VR.UN;
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    public boolean isEmpty() {
        return items != null ? items.isEmpty() : bytes != null ? bytes.length == 0 : text.isEmpty();
    }

    /** The value as text: values joined by a backslash, padding removed; null for a sequence. */
    public String getString(SpecificCharacterSet cs, boolean cache) {
        if (items != null)
            return null;
        if (bytes != null)
            return cs != null ? cs.decode(bytes) : new String(bytes, StandardCharsets.ISO_8859_1);
        String[] values = text.split("\\\\", -1);
        boolean keepLeading = vr == VR.LT || vr == VR.ST || vr == VR.UT;
        for (int i = 0; i < values.length; i++) {
            String v = values[i].replaceAll("[ \\x00]+$", "");
            values[i] = keepLeading ? v : v.replaceAll("^ +", "");
        }
        return String.join("\\", values);
    }

    /** The bytes of a binary value, else the text's bytes in the owner's character set. */
    public byte[] getBytes() {
        if (bytes != null)
            return bytes;
        if (text == null)
            return new byte[0];
        SpecificCharacterSet cs = owner == null ? null : owner.getSpecificCharacterSet();
        return cs == null ? text.getBytes(StandardCharsets.ISO_8859_1) : cs.encode(text);
    }

    /** The first DA, TM or DT value as a date in the default time zone (or the DT's offset). */
    public Date getDate(boolean cache) {
        String s = getString(null, false);
        if (s == null || s.isEmpty())
            return null;
        s = s.split("\\\\")[0];
        Calendar c = new GregorianCalendar();
        c.clear();
        if (vr == VR.DT) {
            int z = Math.max(s.indexOf('+'), s.indexOf('-'));
            if (z > 0) {
                c.setTimeZone(TimeZone.getTimeZone("GMT" + s.substring(z)));
                s = s.substring(0, z);
            }
        }
        String frac = "";
        int dot = vr == VR.DA ? -1 : s.indexOf('.');
        if (dot >= 0) {
            frac = (s.substring(dot + 1) + "000").substring(0, 3);
            s = s.substring(0, dot);
        }
        s = s.replaceAll("[^0-9]", "");
        if (vr == VR.TM)
            s = "19700101" + s;
        c.set(num(s, 0, 4, 1970), num(s, 4, 2, 1) - 1, num(s, 6, 2, 1),
                num(s, 8, 2, 0), num(s, 10, 2, 0), num(s, 12, 2, 0));
        c.set(Calendar.MILLISECOND, frac.isEmpty() ? 0 : Integer.parseInt(frac));
        return c.getTime();
    }

    private static int num(String s, int start, int len, int dflt) {
        return s.length() >= start + len ? Integer.parseInt(s.substring(start, start + len)) : dflt;
    }

    static String format(VR vr, Date date) {
        boolean ms = date.getTime() % 1000 != 0;
        String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss" : "yyyyMMddHHmmss";
        if (vr != VR.DA && ms)
            pattern += ".SSS";
        return new SimpleDateFormat(pattern).format(date);
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    /**
     * Gives null both for an empty sequence and for an element that is no sequence. dcm4che2
     * throws UnsupportedOperationException for the latter.
     */
    public DicomObject getDicomObject() {
        return countItems() == 0 ? null : items.get(0);
    }

    /**
     * On an element that is no sequence this fails with a NullPointerException, where dcm4che2
     * throws UnsupportedOperationException.
     */
    public DicomObject getDicomObject(int index) {
        return items.get(index);
    }

    /**
     * As with getDicomObject(int), this fails with a NullPointerException on an element that is no
     * sequence.
     */
    public DicomObject addDicomObject(DicomObject item) {
        if (owner != null)
            item.setParent(owner);
        items.add(item);
        return item;
    }
}
