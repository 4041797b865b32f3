/*
 * Shared contract for simple and complex definitions, letting a parent print and convert its
 * children without knowing their kind.
 */
package emds.tools.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.XMLElementDef;

import java.io.IOException;
import java.io.Writer;

public interface ElementDef {
    String getName();
    String getTag();

    void writeTo(Writer out, int level)throws IOException;
    void addTo(int childPos, XMLElementDef parentDef) throws ConfigurationException;

    String getDescription();

    void setDescription(String descr);
}
