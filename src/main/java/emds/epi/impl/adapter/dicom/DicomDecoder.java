/*
 * Reads a DicomObject into a message through a MessageConstructor, the reverse of the builder.
 * parseDicomObject walks the child definitions of a type tree, fetches each defined tag from the
 * object, opens and closes a nested element for each sequence item, and adds other values as
 * simple elements after getXmlValue converts them by VR; getTime parses TM strings itself. Message
 * element names are the dictionary keywords of the tags, not the type tree names. Definitions
 * without a dicomtag or keyword are skipped, and absent values on non-optional definitions only
 * log a warning. getMessage returns whatever the constructor has gathered, so it belongs after
 * parsing.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;
import emds.util.Base64Binary;
import emds.util.type.SimpleTypes;
import emds.util.type.XMLGregorianFormat;

import java.util.Date;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomElementDescr;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.StringUtils;

/** Gather DicomObject values into an Orchestra message. */
public class DicomDecoder
{
    protected static Logger logger = Logger.getLogger("emds.runtime.deserializer.dicom");
    /**
     * One dictionary shared by all decoders; it maps tags to their keywords.
     */
    static ElementDictionary dict = ElementDictionary.getDictionary();

    /**
     * May be null; getTime then decodes with the platform default charset.
     */
    private SpecificCharacterSet charset;
    private MessageConstructor constructor;

    
    
    public DicomDecoder(SpecificCharacterSet charset,
                        MessageConstructor constructor)
    {
        this.charset = charset;
        this.constructor = constructor;
    }

    
    public Message getMessage() throws EpiBaseException
    {
        return constructor.getMessage();
    }

    
    /**
     * Returns null for empty date, time, decimal and integer values so the caller can warn instead
     * of adding them; binary values are always wrapped, and other string VRs are returned even
     * when empty.
     */
    private Object getXmlValue(VR valueRepr, DicomElement element)
    {
        if (valueRepr == VR.DA)
        {
            if (element.isEmpty()) 
                return null;
            Date date = element.getDate(true);
            return XMLGregorianFormat.convertDate(date);
        }
        else if (valueRepr == VR.TM)
        {
            if (element.isEmpty()) 
                return null;
            // parse the time string directly
            return getTime(element);
        }
        else if (valueRepr == VR.DT)
        {
            if (element.isEmpty()) 
                return null;
            Date date = element.getDate(true);
            return XMLGregorianFormat.convertDatetime(date, false);
        }
        else if (valueRepr == VR.DS || valueRepr == VR.FL || valueRepr == VR.FD)
        {
            if (element.isEmpty()) 
                return null;
            String strValue = element.getString(charset, true);
            // NOTE: strValue may contain "," decimal separators,
            // normalize them to "." here
            return strValue.replace(',', '.');
        }
        else if (valueRepr == VR.OB || valueRepr == VR.OW || valueRepr == VR.OF ||
                 valueRepr == VR.UN)
        {
            // Binary VRs are not checked for emptiness; the bytes are wrapped unchanged.
            byte[] bytes = element.getBytes();
            return new Base64Binary(bytes);
        }
        else if (valueRepr == VR.SS || valueRepr == VR.US ||
                valueRepr == VR.SL || valueRepr == VR.UL || valueRepr == VR.IS)
        {
            if (element.isEmpty()) 
                return null;
            return element.getString(charset, true);
        }
        else
        {
            // Covers text VRs such as PN or LO, decoded with the decoder's character set.
            return element.getString(charset, true);
        }
    }
    
    
    public void parseDicomObject(DicomObject dicomObject, XMLElementDef objectDef) 
            throws EpiBaseException
    {
        // Driven by the definitions, not by the object's elements, so DICOM elements without a
        // definition never reach the message.
        for (BaseContentDef childDef : objectDef.getChildDefs())
        {
            // we are already in the type tree for this byte buffer, so
            // we cannot support choices here. We only expect sequences and
            // simple elements
            XMLElementDef elementDef = (XMLElementDef)childDef;
            String tagName = null;
            int tag = 0;
            String dicomtag = elementDef.lookupOrchestraAppInfo("dicomtag");
            DicomElementDescr elementDescr = null;
            if (dicomtag != null) {
                tag = DicomBuilder.parseTag(dicomtag);
                elementDescr = dict.elementDescrOf(tag);
                tagName = elementDescr.getKeyword();
            }
            // Null when the definition has no dicomtag or the dictionary gives no keyword for its
            // tag.
            if (tagName == null) {
                // ignore this element
                continue;
            }
            // TODO: decide whether and how ignored elements shall be dealt with
            //       otherwise than the current skipping behavior
            //       ignored elements do not go into the decoded Orchestra
            //       message
            QName qname = new QName(tagName);
            DicomElement element = dicomObject.get(tag);
            if (element == null)
            {
                if (! elementDef.isOptional())
                    logger.warning("Missing required element "+elementDef.getDisplayName());
                continue;
            }
            // The VR comes from the element itself, unlike the builder, which looks it up by tag.
            VR valueRepr = element.vr();
            if (valueRepr == VR.SQ)
            {
                // Each item becomes one element named by the keyword; createElement and
                // closeElement bracket the recursive call so the item's values nest inside it. A
                // sequence with zero items emits nothing and logs no warning.
                int count = element.countItems();
                for (int index = 0; index < count; index++)
                {
                    DicomObject childObject = element.getDicomObject(index);
                    constructor.createElement(qname, null);
                    parseDicomObject(childObject, elementDef);
                    constructor.closeElement();
                }
                continue;
            }
            
            Object xmlValue = getXmlValue(valueRepr, element);
            if (xmlValue == null)
            {
                if (! elementDef.isOptional())
                    logger.warning("Missing required field "+elementDef.getDisplayName());
            }
            else
            {
                constructor.addSimpleElement(qname, xmlValue);
            }
        }
    }
    
    
    /* Parse a DICOM TM value (HH[:]MM[:]SS, only the first value of a
     * multi-valued string) into an XML time without time zone.
     */
    
    private XMLGregorianCalendar getTime(DicomElement element)
    {
        byte[] bytes = element.getBytes();
        String strval = charset == null
                ? new String(bytes)
                : charset.decode(bytes);
        // Only the first of several backslash-separated values is used.
        strval = StringUtils.first(strval, '\\');
        String s = StringUtils.trim(strval);
        int len = s.length();
        int pos = 0;
        int hourStart = pos; 
        // At least two characters are required; a shorter string makes substring throw.
        pos += 2; // expect two hour digits
        String hours = s.substring(hourStart, pos);
        int hour = Integer.parseInt(hours);
        int minute = 0;
        int second = 0;
        if (pos < len) 
        {
            // skip one optional delimiter
            if (!Character.isDigit(s.charAt(pos)))
                pos += 1;
            // Minutes are read only when two characters remain; otherwise minute and second stay
            // 0.
            if (pos+2 <= len) 
            {
                int minuteStart = pos;
                pos += 2; // expect two minute digits
                String minutes = s.substring(minuteStart, pos);
                minute = Integer.parseInt(minutes);
                // check for second digits following
                if (pos < len) 
                {
                    // skip one optional delimiter
                    if (!Character.isDigit(s.charAt(pos)))
                        pos += 1;
                    if (pos+2 <= len) 
                    {
                        int secondStart = pos;
                        pos += 2;
                        String seconds = s.substring(secondStart, pos);
                        second = Integer.parseInt(seconds);
                    }
                }
            }
        }
        DatatypeFactory factory = SimpleTypes.getFactory();
        // An undefined timezone yields an XML time without zone.
        return factory.newXMLGregorianCalendarTime(hour, minute, second,
                                                   DatatypeConstants.FIELD_UNDEFINED);
    }
    
}
