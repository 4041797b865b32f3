/*
 * A parsed table holding its name, optional reference, header and rows. finish is called once all
 * rows are added to decide whether the rows are nested.
 */
package emds.tools.dicom;

import java.util.ArrayList;
import java.util.List;

public class TableDef  {
    private String name;
    private String reference;
    private HeaderRow header;
    private List<ValueRow>  rows = new ArrayList();
    private boolean structured;

    public TableDef(String name, String reference) {
        this.name = name;
        this.reference = reference;
    }

    /**
     * Returns false for a table without rows. Otherwise it sets structured when any row has level
     * above 0 and returns true. Before finish runs, isStructured reports false.
     */
    public boolean finish() {
        if (rows.size() > 0) {
            for (ValueRow row :  rows) {
                if (row.getLevel() > 0) {
                    structured = true;
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public boolean isStructured() {
        return structured;
    }

    public HeaderRow getHeader() {
        return header;
    }

    public void setHeader(HeaderRow header) {
        this.header = header;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ValueRow> getRows() {
        return rows;
    }

    public void addRow(ValueRow row) {
        rows.add(row);
    }
}
