// Stand-in for the integration platform's API: an element of a type tree, with simple content or a
// sequence of child elements.
package emds.mapping.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLElementDef extends BaseContentDef {
    static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    /** The app-info key under which the type name is written. */
    static final String TYPENAME = "typename";

    private final List<BaseContentDef> children = new ArrayList<>();
    private final Map<String, String> appInfo = new LinkedHashMap<>();
    private QName name;
    private int minOccurs = 1;
    private String maxOccurs = "1";
    private String typename;
    private SimpleTypeDefInterface contentType;
    private String documentation;

    /** A node added to its parent's children at childPos; a null parent makes a tree of its own. */
    public XMLElementDef(XMLElementDef parent, int childPos, boolean flag) {
        if (parent != null) {
            parent.children.add(childPos, this);
        }
    }

    /** maxOccurs is a number or "*" for unbounded. */
    public void init(String name, String namespace, int minOccurs, String maxOccurs) {
        this.name = new QName(namespace == null ? XMLConstants.NULL_NS_URI : namespace, name);
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public QName getName() {
        return name;
    }

    public String getDisplayName() {
        return name.getLocalPart();
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public boolean isOptional() {
        return minOccurs == 0;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public SimpleTypeDefInterface getContentType() {
        return contentType;
    }

    public void setContentType(SimpleTypeDefInterface contentType) {
        this.contentType = contentType;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    /** A null value removes the key. */
    public void setOrchestraAppInfo(String key, String value) {
        if (value == null) {
            appInfo.remove(key);
        } else {
            appInfo.put(key, value);
        }
    }

    public String lookupOrchestraAppInfo(String key) {
        return appInfo.get(key);
    }

    public List<BaseContentDef> getChildDefs() {
        return children;
    }

    /** App-info written beside the node's own, as key and value; the root adds its format. */
    Map<String, String> extraAppInfo() {
        Map<String, String> extra = new LinkedHashMap<>();
        if (typename != null) {
            extra.put(TYPENAME, typename);
        }
        return extra;
    }

    /** Writes the node as an xs:element declaration; the root (level 1) has no occurrence bounds. */
    void writeTo(XMLStreamWriter out, int level) throws XMLStreamException {
        start(out, "element", level);
        out.writeAttribute("name", name.getLocalPart());
        if (level > 1) {
            out.writeAttribute("minOccurs", Integer.toString(minOccurs));
            out.writeAttribute("maxOccurs", "*".equals(maxOccurs) ? "unbounded" : maxOccurs);
        }
        if (contentType != null) {
            out.writeAttribute("type", "xs:" + contentType.getSimpleType().getName());
        }
        Map<String, String> infos = extraAppInfo();
        infos.putAll(appInfo);
        if (documentation != null || !infos.isEmpty()) {
            start(out, "annotation", level + 1);
            if (documentation != null) {
                start(out, "documentation", level + 2);
                out.writeCharacters(documentation);
                out.writeEndElement();
            }
            for (Map.Entry<String, String> info : infos.entrySet()) {
                start(out, "appinfo", level + 2);
                out.writeAttribute("source", info.getKey());
                out.writeCharacters(info.getValue());
                out.writeEndElement();
            }
            end(out, level + 1);
        }
        if (contentType == null) {
            start(out, "complexType", level + 1);
            start(out, "sequence", level + 2);
            for (BaseContentDef child : children) {
                ((XMLElementDef) child).writeTo(out, level + 3);
            }
            end(out, level + 2);
            end(out, level + 1);
        }
        end(out, level);
    }

    static void start(XMLStreamWriter out, String localName, int level) throws XMLStreamException {
        out.writeCharacters("\n" + "  ".repeat(level));
        out.writeStartElement("xs", localName, XS);
    }

    static void end(XMLStreamWriter out, int level) throws XMLStreamException {
        out.writeCharacters("\n" + "  ".repeat(level));
        out.writeEndElement();
    }
}
