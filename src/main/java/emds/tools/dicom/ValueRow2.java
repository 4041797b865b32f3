/*
 * Holds one row of named string columns in insertion order, plus a nesting level, and returns
 * values by column name or position.
 */
package emds.tools.dicom;

import java.util.ArrayList;
import java.util.List;

public class ValueRow2 implements ValueRow {

  private int level;

  private List<TableColumn> cols = new ArrayList<TableColumn>();

  public void add(String name, String value) {
    this.cols.add(new TableColumn(name, value));
  }

  public void setLevel(int level) {
    this.level = level;
  }

  @Override
  public int getLevel() {
    return this.level;
  }

  @Override
  public List<TableColumn> getColumns() {
    // Returns the internal list itself, so callers' changes alter this row.
    return this.cols;
  }

  @Override
  public boolean isEmpty() {
    return this.cols.isEmpty();
  }

  @Override
  public String getColumnValue(final String name) {
    for (TableColumn col : this.cols) {
      // With duplicate names, the earliest added column wins. Null means no match.
      if (name.equals(col.getName())) {
        return col.getValue();
      }
    }
    return null;
  }

  @Override
  public String getColumnValue(final int colIdx) {
    // An out-of-range index throws IndexOutOfBoundsException.
    return cols.get(colIdx).getValue();
  }
}
