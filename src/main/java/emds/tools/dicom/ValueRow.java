/*
 * Read access to one row's nesting level and its column values, by name or position.
 */
package emds.tools.dicom;

import java.util.List;

public interface ValueRow {
	
	int getLevel();
	boolean isEmpty();
	List<TableColumn> getColumns();
	String getColumnValue( String name);
	String getColumnValue( int colIdx);
	
}
