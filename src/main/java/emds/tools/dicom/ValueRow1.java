/*
 * Holds one body row of a table read by TableHandler, with cell values stored by position and
 * named through the HeaderRow shared by the table's rows.
 */
package emds.tools.dicom;

import java.util.ArrayList;
import java.util.List;

public class ValueRow1 implements ValueRow {
	
	private HeaderRow header;
	private int rownum;
	private int level;
	private int colCnt;
	private String[] cols;
	
	
	// the nesting level is given by the number of leading '>' characters
	private int parseLevel( String descr) {
		int len = descr.length();
		if( len == 0) return 0;
		
		int idx;
		for( idx = 0; idx < len; idx++) {
			if( descr.charAt( idx) != '>')
				break;
		}
		
		return idx;
	}
	
	
	public ValueRow1( int rownum, HeaderRow header) {
		this.rownum = rownum;
		this.header = header;
		// The array has one slot per header column, so a row with more cells than its header
		// overflows it.
		cols = new String[header.getColumnCount()];
	}
	
	
	public void addValue( String value) {
		if( colCnt == 0) {
			// Only the first cell is searched for leading > markers, which are stripped, so
			// ">>Code Value" is stored as "Code Value" with level 2.
			level = parseLevel( value);
			if( level > 0)
				value = value.substring( level);
		}
		cols[colCnt++] = value;
	}
	
	
	public int getLevel() {
		return level;
	}
	
	
	
	public String getColumnValue( String name) {
		// The name level is reserved and returns the parsed level, even if a column has that
		// header.
		if( name.equals( "level")) return Integer.toString( level);
		
		int colIdx = header.getColumnIndex( name);
		if( colIdx < 0) return null;
		return cols[colIdx];
	}
	
	
	public String getColumnValue( int colIdx) {
		return cols[colIdx];
	}
	
	
	
	public boolean isEmpty() {
		return colCnt == 0;
	}
	
	
	
	public List<TableColumn> getColumns() {
		// Null or empty cells are left out, and the rest are named by the header at the same
		// position.
		ArrayList<TableColumn> result = new ArrayList<TableColumn>( colCnt + 2);
		for( int idx = 0; idx < colCnt; idx++) {
			String value = cols[idx];
			
			if( value != null && value.length() > 0) {
				String name = header.get( idx);
				result.add( new TableColumn( name, value));
			}
		}
		return result;
	}
	
	
}
