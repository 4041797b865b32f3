// Stand-in for the integration platform's API: the root element of a type tree, which is written
// to and read from an XML Schema.
package emds.mapping.type;

import emds.epi.decl.modell.MessageFormat;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RootElementDef extends XMLElementDef {
    /** The app-info key under which the default format is written. */
    static final String DEFAULT_FORMAT = "defaultFormat";

    private MessageFormat defaultFormat;

    public RootElementDef(XMLElementDef parent, boolean flag, boolean flag2) {
        super(parent, 0, flag);
    }

    public MessageFormat getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(MessageFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    @Override
    Map<String, String> extraAppInfo() {
        Map<String, String> extra = super.extraAppInfo();
        if (defaultFormat != null) {
            extra.put(DEFAULT_FORMAT, defaultFormat.name());
        }
        return extra;
    }

    /**
     * Writes the tree as an XML Schema without a target namespace: one element declaration per node
     * with its documentation and app-info, and a sequence of the children where it has no simple
     * content type. The writer is flushed but not closed.
     */
    public void writeXMLMessageDocument(String encoding, XMLStreamWriter out, boolean flag) throws XMLStreamException {
        out.writeStartDocument(encoding, "1.0");
        out.writeCharacters("\n");
        out.writeStartElement("xs", "schema", XS);
        out.writeNamespace("xs", XS);
        out.writeAttribute("elementFormDefault", "qualified");
        writeTo(out, 1);
        out.writeCharacters("\n");
        out.writeEndElement();
        out.writeEndDocument();
        out.flush();
    }
}
