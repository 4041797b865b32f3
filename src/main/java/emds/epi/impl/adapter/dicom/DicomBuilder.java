/*
 * Builds a dcm4che2 DicomObject from a mapped structured message by walking the message's children
 * alongside the element definitions of a type tree. buildObject creates the root object, sets byte
 * order and Specific Character Set when configured, then hands off to fillObject. fillObject
 * advances through the definitions for each message child: it writes empty values for skipped
 * type-2 definitions, adds an item to a sequence for each child matching a sequence definition,
 * and passes simple values to putDicomValue, which converts by value representation. Message
 * children must follow the order of their definitions; a child whose name no remaining definition
 * matches raises a ConfigurationException. parseTag also serves the decoder.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/** Build a DICOM object from a mapped Orchestra message. */
public class DicomBuilder
{
    /**
     * Root of the type tree that gives the order, the dicomtag and the dicomtyp of each allowed
     * element; fillObject descends it in step with the message.
     */
    private RootElementDef rootTypeTree;
    private String specificCharset;
    private boolean bigEndianByteOrder;
    /**
     * When true, a definition of DICOM type "1" with no matching message child aborts the build.
     */
    private boolean checkDicomTypes;

    public DicomBuilder(RootElementDef rootTypeTree, String charset,
                        boolean bigEndian, boolean checkDicomTypes)
    {
        this.rootTypeTree = rootTypeTree;
        this.specificCharset = charset;
        this.bigEndianByteOrder = bigEndian;
        this.checkDicomTypes = checkDicomTypes;
    }

    public DicomObject buildObject(StructuredNode node) throws Exception
    {
        DicomObject result = new BasicDicomObject();
        // Set only when configured; otherwise the object keeps the library's default byte order.
        if (bigEndianByteOrder)
            result.bigEndian(true);
        if (specificCharset != null) {
            // Written before fillObject, so the character set is in the root object ahead of all
            // mapped values.
            result.putString(Tag.SpecificCharacterSet, VR.CS, specificCharset);
        }
        // The root object has no enclosing object, hence the null owner.
        fillObject(result, null, node, rootTypeTree);
        return result;
    }

    private void fillObject(DicomObject result, DicomObject owner,
            StructuredNode node, XMLElementDef nodeDef) throws Exception
    {
        // Sequence items are linked to their enclosing object before any value is put into them.
        if (owner != null)
            result.setParent(owner);
        // step through elements of type tree and Orchestra message in
        // parallel, as long as we find matching elements in the Orchestra
        // message, fill them into the DicomObject. For the other (missing
        // DICOM) elements, fill only required ones with null values
        Iterator<BaseContentDef> childDefs = nodeDef.getChildDefs().iterator();
        NodeIterator children = node.getChildren();
        // currentName starts as null, so the first child always enters the inner loop; a later
        // child with the same name as the last matched definition skips it and reuses that
        // definition and its sequence.
        QName currentName = null;
        XMLElementDef currentChildDef = null;
        DicomElement currentSequence = null;
        while (children.hasNext())
        {
            StructuredNode child = children.next();
            QName childName = child.getName();
            // Consumes definitions until one's name equals the child's. Example: definitions A
            // (type "2"), B (sequence), C; children B, B, C: A is skipped and gets an empty value,
            // B matches and both B children become items of one sequence, then C is matched.
            while (! childName.equals(currentName))
            {
                if (childDefs.hasNext())
                {
                    currentChildDef = (XMLElementDef)childDefs.next();
                    currentName = currentChildDef.getName();
                    // Every definition passed over, whether matched or skipped, must carry a
                    // dicomtag.
                    String dicomtag = currentChildDef.lookupOrchestraAppInfo("dicomtag");
                    if (dicomtag == null) {
                        throw new ConfigurationException(LocalizedStringRepository.get(
                                "exception.element_{0}_has_no_dicomtag",
                                new Object[] { currentName }));
                    }
                    int tag = parseTag(dicomtag);
                    // The VR comes from the library's dictionary for the tag, not from the
                    // message.
                    VR valueRepr = result.vrOf(tag);
                    if (! childName.equals(currentName))
                    {
                        // we have a missing DICOM element: fill in 'not there'
                        // value
                        currentSequence = null;
                        // Only skipped definitions need a dicomtyp, which decides what a missing
                        // element leaves behind.
                        String coltyp = currentChildDef.lookupOrchestraAppInfo(
                                "dicomtyp");
                        if (coltyp == null) {
                            throw new ConfigurationException(LocalizedStringRepository.get(
                                    "exception.element_{0}_has_no_dicomtyp",
                                    new Object[] { currentName }));
                        }
                        // With checking off, a missing type "1" element is simply left out, like
                        // type "3".
                        if (checkDicomTypes && coltyp.equals("1")) {
                            throw new ConfigurationException(LocalizedStringRepository.get(
                                    "exception.expected_required_dicom_field_{0}",
                                    new Object[] { currentName }));
                        }
                        // fill in '*'-value for type '2' fields
                        if (coltyp.startsWith("2"))
                            result.putNull(tag, valueRepr);
                    }
                    else if (valueRepr == VR.SQ)
                    {
                        // we have a DICOM sequence: build recursively with
                        // a separate root and add that to the sequence
                        currentSequence = result.putSequence(tag);
                    }
                    else
                    {
                        // we have a simple element: fill it out
                        currentSequence = null;
                        putDicomValue(result, tag, valueRepr, child);
                    }
                }
                else
                    throw new ConfigurationException(LocalizedStringRepository.get(
                            "exception.invalid_element_{0}",
                            new Object[] { childName }));
            }
            // Each child for a sequence definition becomes one item, filled recursively with the
            // sequence definition as its type tree and this object as owner.
            if (currentSequence != null) {
                DicomObject sub = new BasicDicomObject();
                fillObject(sub, result, child, currentChildDef);
                currentSequence.addDicomObject(sub);
            }
        }
    }
    
    /**
     * One calendar shared by every builder and thread; each use holds its lock and starts with
     * clear(), so no field from an earlier conversion remains.
     */
    private static GregorianCalendar cal = new GregorianCalendar();
    
    /**
     * Picks the conversion by VR: dates and times go through the shared calendar into putDate,
     * decimal and float values are put as strings, binary VRs as raw bytes, all others as strings.
     */
    private static void putDicomValue(DicomObject result, int tag, VR vr,
                                      StructuredNode node) throws Exception
    {
        if (vr == VR.DA)
        {
            XMLGregorianCalendar xmlCal = node.getNodeValue(
                    SimpleTypes.DATE, null);
            int year = xmlCal.getYear();
            int month = xmlCal.getMonth();
            int day = xmlCal.getDay();
            // one shared calendar, guarded by synchronization
            synchronized (cal) {
                // reset to 'epoch' - value
                cal.clear();
                // XML months run 1 to 12, Calendar months 0 to 11: 2012-12-18 becomes set(2012,
                // 11, 18).
                cal.set(year, month-1, day);
                result.putDate(tag, vr, cal.getTime());
            }
        }
        else if (vr == VR.TM)
        {
            XMLGregorianCalendar xmlCal = node.getNodeValue(
                    SimpleTypes.TIME, null);
            int hour = xmlCal.getHour();
            int minute = xmlCal.getMinute();
            int second = xmlCal.getSecond();
            synchronized (cal) {
                // After clear() only hour, minute and second are set, so the date part stays at
                // the calendar's cleared value.
                cal.clear();
                cal.set(Calendar.HOUR, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                result.putDate(tag, vr, cal.getTime());
            }
        }
        else if (vr == VR.DT)
        {
            XMLGregorianCalendar xmlCal = node.getNodeValue(
                    SimpleTypes.DATETIME, null);
            int year = xmlCal.getYear();
            int month = xmlCal.getMonth();
            int day = xmlCal.getDay();
            int hour = xmlCal.getHour();
            int minute = xmlCal.getMinute();
            int second = xmlCal.getSecond();
            synchronized (cal) {
                cal.clear();
                cal.set(year, month-1, day, hour, minute, second);
                result.putDate(tag, vr, cal.getTime());
            }
        }
        else if (vr == VR.DS || vr == VR.FL || vr == VR.FD)
        {
            String strValue = node.getNodeValue(SimpleTypes.STRING, null);
            // NOTE: strValue may be localized, and thus may contain a ","
            // decimal separator, which is not valid for "DS" ; "FL" ; "FD"
            // values ==> correct this here
            strValue = strValue.replace(',', '.');
            result.putString(tag, vr, strValue);
        }
        else if (vr == VR.OB || vr == VR.OW || vr == VR.OF || vr == VR.UN)
        {
            Base64Binary bin = node.getNodeValue(
                    SimpleTypes.BASE64BINARY, null);
            // The decoded content bytes are stored as they are.
            result.putBytes(tag, vr, bin.getContentBytes());
        }
        else
        {
            String strValue = node.getNodeValue(SimpleTypes.STRING, null);
            result.putString(tag, vr, strValue);
        }
    }


    /** Parse a hexadecimal DICOM tag designation "xxxxxxxx" or "xxxx-xxxx"
     *  or "(xxxx,xxxx)", where x are hex. digits.
     * 
     * This means: skip parentheses and commas.
     */
    public final static int parseTag(String tag) 
    {
        // Keeps only hex digits, so "(0010,0020)", "0010-0020" and "00100020" all yield
        // 0x00100020.
        StringBuilder builder = new StringBuilder(8);
        for (int i = 0; i < tag.length(); i++)
        {
            char ch = tag.charAt(i);
            if (Character.digit(ch, 16) >= 0)
                builder.append(ch);
        }
        // Parsing as long and casting allows tags with the top bit set: "FFFEE000" gives
        // 4294893568, which becomes -73728 as int. A string with no hex digits makes parseLong
        // throw NumberFormatException.
        return (int)Long.parseLong(builder.toString(), 16);
    }

}
