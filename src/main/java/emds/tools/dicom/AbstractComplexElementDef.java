/*
 * Base for element definitions that hold children, forming a tree of DICOM attributes. Subclasses
 * decide how children are stored and ordered through add and getChildren. This class prints the
 * tree as indented text in writeTo and converts it into an XMLElementDef tree: addTo creates the
 * node, initXMLElementDef fills it, and addChildren recurses into each child's own addTo.
 */
package emds.tools.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.Cardinality;
import emds.mapping.type.XMLElementDef;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public abstract class AbstractComplexElementDef implements ElementDef {
    private String tag;
    private String name;
    private Cardinality cardinality;
    private String colType;
    private String longname;
    private String descr;

    protected AbstractComplexElementDef(String name, String tag, String colType, Cardinality card,
            String longname,String descr) {
        this.name = name;
        this.tag = tag;
        this.colType = colType;
        this.cardinality = card;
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
        return "Complex: "+name;
    }

    public abstract void add(ElementDef def);

    public abstract Collection<ElementDef> getChildren();

    /**
     * Each level indents two spaces, so level 2 gives four spaces before "name tag
     * cardinality<TAB>descr". Children are printed at level + 1.
     */
    public void writeTo(Writer out, int level)throws IOException {
        for (int i = 0; i < level; i++) {out.write("  ");}
        out.write(name+' '+tag+' '+cardinality+'\t'+descr);
        out.write('\n');
        for (ElementDef child : getChildren()) {
            child.writeTo(out, level + 1);
        }
    }

    /**
     * Children get positions 0, 1, 2… in the order getChildren returns them, which is insertion
     * order or tag order depending on the subclass.
     */
    public void addChildren(XMLElementDef parentDef) throws ConfigurationException {
        int pos = 0;
        for (ElementDef child : getChildren()) {
            child.addTo(pos++, parentDef);
        }
    }

    /**
     * The node is created under its parent before its own children are attached, so the tree is
     * built depth-first.
     */
    public void addTo(int childPos, XMLElementDef parentDef) throws ConfigurationException {
        XMLElementDef xmlElementDef = new XMLElementDef(parentDef, childPos, false);
        initXMLElementDef(xmlElementDef);
        addChildren(xmlElementDef);
    }

    public void initXMLElementDef(XMLElementDef xmlElementDef) throws ConfigurationException {
        // minOccurs is 0 for optional cardinality, else 1; maxOccurs is "*" for multiple, else
        // "1".
        xmlElementDef.init(name, null, (cardinality.isOptional() ? 0 : 1),
                (cardinality.isMultiple() ? "*" : "1"));

        // Any non-null descr, even an empty one, wins over longname.
        if (descr == null) {
            xmlElementDef.setDocumentation(longname);
        } else {
            xmlElementDef.setDocumentation(descr);
        }
        xmlElementDef.setOrchestraAppInfo("dicomtag", tag);
        xmlElementDef.setOrchestraAppInfo("dicomtyp", colType);
    }

}
