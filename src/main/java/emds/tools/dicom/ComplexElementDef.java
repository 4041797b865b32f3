/*
 * Complex element that keeps its children in insertion order and merges children that share a
 * name.
 */
package emds.tools.dicom;

import emds.mapping.type.Cardinality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexElementDef extends AbstractComplexElementDef {
    /**
     * The map only detects duplicate names; the list holds the same objects in the order they
     * arrived.
     */
    private Map<String, ElementDef> nameMap = new HashMap();
    private List<ElementDef> children = new ArrayList();

    public ComplexElementDef(String name, String tag, String colType, Cardinality card, String longname,
                             String descr) {
        super(name, tag, colType, card, longname, descr);
    }

    /**
     * The first definition with a name wins. A later duplicate only supplies its description when
     * the existing one is null or empty; its other fields and its children are dropped.
     */
    public void add(ElementDef def) {
        String name = def.getName();
        if (nameMap.containsKey(name)) {
            ElementDef existing = nameMap.get(name);
            String xdesc = existing.getDescription();
            if (xdesc == null || xdesc.length() == 0) {
                existing.setDescription(def.getDescription());
            }
        } else {
            nameMap.put(name, def);
            children.add(def);
        }
    }

    public Collection<ElementDef> getChildren() {
        return children;
    }
}
