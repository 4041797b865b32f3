/*
 * Leaf element definition carrying a value representation. It prints itself as one indented line,
 * or becomes an XMLElementDef whose content type is looked up from that representation.
 */
package emds.tools.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.adapter.dicom.DicomTypeMap;
import emds.mapping.type.BaseTypeDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLElementDef;

import java.io.IOException;
import java.io.Writer;

public class SimpleElementDef implements ElementDef {
    private String tag;
    private String name;
    private String vr;
    private String colType;
    private String descr;
    private String longname;

    public SimpleElementDef(String name, String tag, String colType, String vr,
                            String longname, String descr) {
        this.name = name;
        this.tag = tag;
        this.colType = colType;
        this.vr = vr;
        this.longname = longname;
        this.descr = descr;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return descr;
    }

    public void setDescription(String descr) {
        this.descr = descr;
    }

    @Override
    public String toString() {
        return "Simple: "+name;
    }

    /**
     * Prints "name tag vr" with two spaces of indent per level and no children.
     */
    public void writeTo(Writer out, int level) throws IOException {
        for (int i = 0; i < level; i++) {out.write("  ");}
        out.write(name+' '+tag+' '+vr);
        out.write('\n');
    }

    /**
     * minOccurs is 1 only when colType is exactly "1"; maxOccurs is always "1". vr is mapped
     * through DicomTypeMap to a base type name that BaseTypeDef resolves, and a null vr throws at
     * toString().
     */
    public void addTo(int childPos, XMLElementDef parentDef) throws ConfigurationException {
        XMLElementDef newNode = new XMLElementDef(parentDef, childPos, false);
        int minOccurs = 0;
        if ("1".equals(colType)) {
            minOccurs = 1;
        }
        newNode.init(name, null, minOccurs, "1");
        newNode.setTypename(vr.toString());
        SimpleTypeDefInterface contentType = BaseTypeDef.lookupSimpleType(DicomTypeMap.getSimpleType(vr));
        newNode.setContentType(contentType);
        // As with complex elements, a non-null descr wins over longname.
        if (descr == null) {
            newNode.setDocumentation(longname);
        } else {
            newNode.setDocumentation(descr);
        }
        newNode.setOrchestraAppInfo("dicomtag", tag);
        newNode.setOrchestraAppInfo("dicomtyp", colType);
    }
}
