// Stand-in for the integration platform's API: reads a type tree back from the XML Schema that
// RootElementDef.writeXMLMessageDocument writes.
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageFormat;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TypeDecoder extends AbstractDecoder {
    private final XMLStreamReader reader;
    private final String source;

    /** scenarioId and name only name the schema in error messages. */
    public TypeDecoder(XMLStreamReader reader, boolean flag, String scenarioId, String name) {
        this.reader = reader;
        this.source = scenarioId + "/" + name;
    }

    /** The tree of the schema's first element declaration. */
    public RootElementDef decode() throws ConfigurationException, XMLStreamException {
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT && isSchema("element")) {
                RootElementDef root = new RootElementDef(null, false, false);
                readElement(root);
                return root;
            }
        }
        throw new ConfigurationException("no element declaration in schema " + source);
    }

    private boolean isSchema(String localName) {
        return XMLElementDef.XS.equals(reader.getNamespaceURI()) && localName.equals(reader.getLocalName());
    }

    /** Reads the xs:element the reader is at, up to and with its end tag. */
    private void readElement(XMLElementDef def) throws ConfigurationException, XMLStreamException {
        String min = reader.getAttributeValue(null, "minOccurs");
        String max = reader.getAttributeValue(null, "maxOccurs");
        def.init(reader.getAttributeValue(null, "name"), null, min == null ? 1 : Integer.parseInt(min),
                max == null ? "1" : "unbounded".equals(max) ? "*" : max);
        String type = reader.getAttributeValue(null, "type");
        if (type != null) {
            SimpleType<?> simpleType = SimpleTypes.forName(type.substring(type.indexOf(':') + 1));
            if (simpleType == null) {
                throw new ConfigurationException("unknown type " + type + " of element " + def.getDisplayName()
                        + " in schema " + source);
            }
            def.setContentType(BaseTypeDef.lookupSimpleType(simpleType));
        }
        readContent(def);
    }

    /**
     * Reads up to the end tag of the current element: documentation and app-info go to def, element
     * declarations become its children, and the containers between (annotation, complexType,
     * sequence) are read through.
     */
    private void readContent(XMLElementDef def) throws ConfigurationException, XMLStreamException {
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            if (isSchema("documentation")) {
                def.setDocumentation(reader.getElementText());
            } else if (isSchema("appinfo")) {
                setAppInfo(def, reader.getAttributeValue(null, "source"), reader.getElementText());
            } else if (isSchema("element")) {
                readElement(new XMLElementDef(def, def.getChildDefs().size(), false));
            } else {
                readContent(def);
            }
        }
    }

    private static void setAppInfo(XMLElementDef def, String key, String value) {
        if (XMLElementDef.TYPENAME.equals(key)) {
            def.setTypename(value);
        } else if (RootElementDef.DEFAULT_FORMAT.equals(key) && def instanceof RootElementDef) {
            ((RootElementDef) def).setDefaultFormat(MessageFormat.valueOf(value));
        } else {
            def.setOrchestraAppInfo(key, value);
        }
    }
}
