/*
 * Complex element that keys children by tag and returns them in ascending string order of their
 * tags.
 */
package emds.tools.dicom;

import emds.mapping.type.Cardinality;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class ComplexElementDef2 extends AbstractComplexElementDef {
    /**
     * TreeMap orders tags lexically as strings, and a null tag throws NullPointerException.
     */
    private SortedMap<String, ElementDef> tagMap = new TreeMap();

    public ComplexElementDef2(String name, String tag, String colType, Cardinality card, String longname,
                             String descr) {
        super(name, tag, colType, card, longname, descr);
    }

    /**
     * For a repeated tag the first definition is kept; the newcomer only fills an empty or missing
     * description.
     */
    public void add(ElementDef def) {
        String strTag = def.getTag();
        if (tagMap.containsKey(strTag)) {
            ElementDef existing = tagMap.get(strTag);
            String xdesc = existing.getDescription();
            if (xdesc == null || xdesc.length() == 0) {
                existing.setDescription(def.getDescription());
            }
        } else {
            tagMap.put(strTag, def);
        }
    }

    public Collection<ElementDef> getChildren() {
        return tagMap.values();
    }
}
