// Stand-in for the DICOM library: a DICOM data set kept as a sorted map of tag to element.
package org.dcm4che2.data;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class BasicDicomObject implements DicomObject {
    private static final ElementDictionary DICT = ElementDictionary.getDictionary();
    private final TreeMap<Integer, DicomElement> elements = new TreeMap<>(Integer::compareUnsigned);
    private DicomObject parent;
    private boolean bigEndian;

    @Override
    public boolean bigEndian() {
        return bigEndian;
    }

    /**
     * Only the flag changes here. In dcm4che2, setting it also swaps the byte order of the stored
     * binary values, while this stub leaves held bytes as they are.
     */
    @Override
    public void bigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    @Override
    public void setParent(DicomObject parent) {
        this.parent = parent;
    }

    @Override
    public SpecificCharacterSet getSpecificCharacterSet() {
        String terms = getString(Tag.SpecificCharacterSet);
        if (terms == null)
            return parent == null ? null : parent.getSpecificCharacterSet();
        return terms.isEmpty() ? null : new SpecificCharacterSet(terms.split("\\\\"));
    }

    @Override
    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    @Override
    public DicomElement get(int tag) {
        return elements.get(tag);
    }

    @Override
    public VR vrOf(int tag) {
        DicomElement e = elements.get(tag);
        return e != null ? e.vr() : DICT.vrOf(tag);
    }

    /**
     * The null character set means byte values always decode as ISO-8859-1. dcm4che2 decodes with
     * the object's own Specific Character Set.
     */
    @Override
    public String getString(int tag) {
        DicomElement e = elements.get(tag);
        return e == null ? null : e.getString(null, false);
    }

    @Override
    public int getInt(int tag) {
        String s = getString(tag);
        s = s == null ? "" : s.split("\\\\")[0];
        return s.isEmpty() ? 0 : (int) Long.parseLong(s);
    }

    private DicomElement put(int tag, VR vr, String text, byte[] bytes) {
        DicomElement e = new DicomElement(tag, vr == null ? DICT.vrOf(tag) : vr, text, bytes, this);
        elements.put(tag, e);
        return e;
    }

    @Override
    public DicomElement putString(int tag, VR vr, String value) {
        return put(tag, vr, value == null ? "" : value, null);
    }

    @Override
    public DicomElement putNull(int tag, VR vr) {
        VR v = vr == null ? DICT.vrOf(tag) : vr;
        return put(tag, v, DicomElement.isBulk(v) ? null : "", DicomElement.isBulk(v) ? new byte[0] : null);
    }

    @Override
    public DicomElement putInt(int tag, VR vr, int value) {
        return putString(tag, vr, vr == VR.UL ? Integer.toUnsignedString(value) : Integer.toString(value));
    }

    @Override
    public DicomElement putBytes(int tag, VR vr, byte[] value) {
        return put(tag, vr, null, value == null ? new byte[0] : value);
    }

    @Override
    public DicomElement putDate(int tag, VR vr, Date value) {
        return putString(tag, vr, value == null ? "" : DicomElement.format(vr, value));
    }

    @Override
    public DicomElement putSequence(int tag) {
        return put(tag, VR.SQ, null, null);
    }

    @Override
    public boolean matches(DicomObject keys, boolean ignoreCaseOfPN) {
        for (DicomElement key : keys) {
            if (key.isEmpty() || key.tag() == Tag.SpecificCharacterSet)
                continue; // universal matching; the character set is no matching key
            DicomElement e = get(key.tag());
            if (key.vr() == VR.SQ) {
                DicomObject keyItem = key.getDicomObject();
                if (keyItem.isEmpty())
                    continue;
                boolean any = false;
                for (int i = 0; e != null && !any && i < e.countItems(); i++)
                    any = e.getDicomObject(i).matches(keyItem, ignoreCaseOfPN);
                if (!any)
                    return false;
            } else if (!matchValues(key.vr(), key.getString(null, false),
                    e == null || e.vr() == VR.SQ ? "" : e.getString(null, false), ignoreCaseOfPN)) {
                return false;
            }
        }
        return true;
    }

    /** True when any value of the key (a UID list has several) matches any value of the entity. */
    private static boolean matchValues(VR vr, String key, String value, boolean ignoreCaseOfPN) {
        if (vr == VR.PN && ignoreCaseOfPN) {
            key = key.toUpperCase();
            value = value.toUpperCase();
        }
        for (String k : key.split("\\\\"))
            for (String v : value.split("\\\\", -1))
                if (matchValue(vr, k, v))
                    return true;
        return false;
    }

    private static boolean matchValue(VR vr, String key, String value) {
        if (vr == VR.DA || vr == VR.TM || vr == VR.DT) {
            // single value or range a-b, a-, -b; a bound given to a coarser precision covers it all
            String v = norm(vr, value);
            int dash = key.indexOf('-');
            String lo = norm(vr, dash < 0 ? key : key.substring(0, dash));
            String hi = norm(vr, dash < 0 ? key : key.substring(dash + 1));
            return !v.isEmpty()
                    && (lo.isEmpty() || cut(v, lo.length()).compareTo(lo) >= 0)
                    && (hi.isEmpty() || cut(v, hi.length()).compareTo(hi) <= 0);
        }
        if (key.indexOf('*') >= 0 || key.indexOf('?') >= 0) {
            StringBuilder re = new StringBuilder();
            for (char c : key.toCharArray())
                re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
        }
        return key.equals(value);
    }

    private static String norm(VR vr, String s) {
        s = s.trim();
        return vr == VR.DA ? s.replace(".", "") : vr == VR.TM ? s.replace(":", "") : s;
    }

    private static String cut(String s, int len) {
        return s.length() > len ? s.substring(0, len) : s;
    }

    @Override
    public boolean containsAll(DicomObject keys) {
        for (DicomElement key : keys) {
            DicomElement e = get(key.tag());
            if (e == null)
                return false;
            if (key.vr() == VR.SQ && key.countItems() > 0)
                for (int i = 0; i < e.countItems(); i++)
                    if (!e.getDicomObject(i).containsAll(key.getDicomObject()))
                        return false;
        }
        return true;
    }

    @Override
    public DicomObject subSet(DicomObject keys) {
        BasicDicomObject result = new BasicDicomObject();
        result.bigEndian = bigEndian;
        for (DicomElement key : keys) {
            DicomElement e = get(key.tag());
            if (e == null)
                continue;
            if (e.vr() == VR.SQ && key.vr() == VR.SQ && key.countItems() > 0
                    && !key.getDicomObject().isEmpty()) {
                DicomElement seq = result.putSequence(key.tag());
                for (int i = 0; i < e.countItems(); i++)
                    seq.addDicomObject(e.getDicomObject(i).subSet(key.getDicomObject()));
            } else {
                result.elements.put(key.tag(), e);
            }
        }
        return result;
    }
}
