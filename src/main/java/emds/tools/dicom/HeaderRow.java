/*
 * Ordered list of column names for a table header row.
 */
package emds.tools.dicom;

import java.util.ArrayList;
import java.util.List;

public class HeaderRow {
    private List<String> colnames = new ArrayList();

    public int getColumnCount() {
        return colnames.size();
    }

    public String get(int idx) {
        return colnames.get(idx);
    }

    /**
     * A missing or empty name is replaced by its position, so a blank third column becomes
     * "column3".
     */
    public void addValue(String colname) {
        if (colname == null || colname.length() == 0) {
            colname = "column"+(colnames.size()+1);
        }
        colnames.add(colname);
    }

    /**
     * Returns -1 when the name is absent, and the first index when names repeat.
     */
    public int getColumnIndex(String name) {
        return colnames.indexOf(name);
    }
}
