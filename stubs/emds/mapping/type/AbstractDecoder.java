// Stand-in for the integration platform's API: a reader of a type tree from a stream.
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractDecoder {
    public abstract RootElementDef decode() throws EpiBaseException, XMLStreamException;
}
