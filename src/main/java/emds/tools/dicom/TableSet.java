/*
 * Indexes accepted tables by name and by reference, and keeps them in insertion order for
 * getTables.
 */
package emds.tools.dicom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableSet {
	
	private Map<String,TableDef> tables;
	private Map<String,TableDef> refs;
	private List<TableDef> tablelist;
	
	public TableSet() {
		tables = new HashMap<String,TableDef>();
		refs = new HashMap<String,TableDef>();
		tablelist = new ArrayList<TableDef>();
	}
	
	public Collection<TableDef> getTables() {
		return tablelist;
	}

	
	/**
	 * A second table with a known name is reported and dropped, while a repeated reference instead
	 * points at the later table.
	 */
	public void add( TableDef table) {
		String name = table.getName();
		if( tables.containsKey( name)) {
			System.err.println( "table " + name + " is already contained!");
			return;
		}
		
		tables.put( name, table);
		
		String ref = table.getReference();
		if( ref != null && ref.length() > 0) refs.put( ref, table);
		
		tablelist.add( table);
	}
	
	
	
	/**
	 * Tries the exact name, then its uppercase form, then the reference, so "C.7.1" finds a table
	 * whose reference is "C.7.1".
	 */
	public TableDef lookup( String tablename) {
		TableDef table = tables.get( tablename);
		if( table == null) table = tables.get( tablename.toUpperCase());
		if( table == null) table = refs.get( tablename);
		
		return table;
	}

	
}
