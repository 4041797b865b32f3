/*
 * Generates an XML Schema for a modality worklist item from three tables.xml exports below the
 * given directory: the data element registry in 11_06pu, module tables in 11_03pu, and the table
 * "Modality Worklist Attributes" in 11_04pu. The registry fills dataElements, keyed by tag text,
 * and the module tables fill modules; both must be loaded before any row is resolved. The analyze
 * command walks the worklist's referenced modules and their Include rows, printing what it cannot
 * resolve. The build command replays the worklist and included modules as start, add and end calls
 * on a FileTypeConstructor and writes the result. Each command loads all three files itself.
 */
package emds.tools.dicom;

import emds.epi.impl.adapter.dicom.DicomBuilder;
import emds.mapping.type.Cardinality;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElementDescr;

public class TypeBuilder {
	private File directory;
	
	private Map<String,DicomElementDescr> dataElements;
	private TableSet modules;
	private Set<TableDef> analyzed;
	private FileTypeConstructor typeConstructor;
	
	private boolean isDebug = false;
	private boolean hasTagOrder = false;
	

	public TypeBuilder( String path) {
		directory = new File( path);
		dataElements = new HashMap<String,DicomElementDescr>();
	}
	
	
	/**
	 * Keys the descriptor by the tag text exactly as the registry spells it, so later lookups must
	 * use the same spelling. A repeated tag overwrites the earlier entry, and "RET" in column6
	 * marks the element retired.
	 */
	private void putDicomElement( ValueRow row) {
		String dicomtag = row.getColumnValue( "tag");
		
		int tag = DicomBuilder.parseTag( dicomtag);
		String name = row.getColumnValue( "name");
		String keyword = row.getColumnValue( "keyword");
		String vr = row.getColumnValue( "vr");
		String vm = row.getColumnValue( "vm");
		DicomElementDescr descr = new DicomElementDescr( tag, keyword, name, vr, vm);
		
		String col6 = row.getColumnValue( "column6");
		if( "RET".equals( col6)) descr.setRetired( true);
		
		dataElements.put( dicomtag, descr);
	}
	
	
	private void analyzeTables() throws Exception {
		TablesReader dictParser = new TablesReader();
		File xmlfile = new File( directory, "11_06pu/tables.xml");
		dictParser.parse( xmlfile);
		TableDef registry = dictParser.lookup( "Registry of DICOM data elements");
		for( ValueRow row : registry.getRows()) {
			putDicomElement( row);
		}
		
		TablesReader moduleParser = new TablesReader();
		xmlfile = new File( directory, "11_03pu/tables.xml");
		moduleParser.parse( xmlfile);
		modules = moduleParser.getTables();
		
		TablesReader tableParser = new TablesReader(); 
		xmlfile = new File( directory, "11_04pu/tables.xml");
		tableParser.parse( xmlfile);
		
		System.out.println( "\nStart analyze worklist:\n");
		
		analyzed = new HashSet<TableDef>();
		
		TableDef table = tableParser.lookup( "Modality Worklist Attributes");
		for( ValueRow row : table.getRows()) {
			String descr = row.getColumnValue( "descr");
			String prefix = "All other Attributes from ";
			int plen = prefix.length();
			// Case-insensitive prefix test. "All other Attributes from the Patient Module Table"
			// becomes "Patient Module" after dropping "the" and cutting just past "Module". A name
			// ending "Scheduled Step Sequence" becomes "Scheduled Step Module".
			if( descr.regionMatches( true, 0, prefix, 0, plen)) {
				String refName = descr.substring( plen).trim();
				if( refName.startsWith( "the"))
					refName = refName.substring( 3).trim();
				
				int modIdx = refName.indexOf( "Module");
				if( modIdx > 0) refName = refName.substring( 0, modIdx + 6);
				else {
					int sequIdx = refName.indexOf( "Sequence");
					if( sequIdx > 0) {
						refName = refName.substring( 0, sequIdx);
						refName = refName + "Module";
					}
				}
				
				TableDef refTable = modules.lookup( refName);
				if( refTable == null) {
					System.out.println( "couldn't resolve " + refName);
					continue;
				}
				
				analyzeTable( refTable, 1);
			}
		}
	}
	
	
	private void analyzeTable( TableDef table, int depth) throws Exception {
		// The analyzed set stops a module that is reached through several includes, or through a
		// cycle, from being visited twice.
		if( analyzed.contains( table)) return;
		analyzed.add( table);
		
		for( int idx = 1; idx < depth; idx++) System.out.print( "  ");
		System.out.println( "analyze " + table.getName());
		
		for( ValueRow row : table.getRows()) {
			String name = row.getColumnValue( "name");
			
			if( name != null && name.startsWith( "Include ")) {
				int namelen = name.length();
				int idx;
				// Resolves an Include row's target in up to three tries. First comes the run of
				// letters, digits and spaces after the first letter following "Include ". Next
				// comes the text from "Table " to the end, and last the trimmed text between that
				// letter and "Table ". For "Include Code Sequence Macro Table 8.8-1" these are
				// "Code Sequence Macro Table 8", "Table 8.8-1" and "Code Sequence Macro".
				for( idx = 8; idx < namelen; idx++) {
					char ch = name.charAt( idx);
					if( Character.isLetter( ch)) break;
				}
				
				int beginIndex = idx;
				for( ; idx < namelen; idx++) {
					char ch = name.charAt( idx);
					if( Character.isLetter( ch) || ch == ' ' || Character.isDigit( ch)) continue;
					break;
				}
				
				String refName = name.substring( beginIndex, idx);
				TableDef refTable = modules.lookup( refName);
				if( refTable == null) {
					idx = name.indexOf( "Table ");
					if( idx > 0) {
						String tableName = name.substring( idx);
						refTable = modules.lookup( tableName);
						if( refTable == null) {
							refName = name.substring( beginIndex, idx).trim();
							refTable = modules.lookup( refName);
						}
					}
				}
				
				if( refTable == null) {
					for( idx = 0; idx < depth; idx++) System.err.print( "  ");
					System.err.println( "couldn't resolve " + refName);
					continue;
				}
				
				analyzeTable( refTable, depth + 1);
			}
			else {
				// Rows that are not includes only have their tag checked against the registry, and
				// rows with no tag value are passed over.
				String tag = row.getColumnValue( "tag");
				if( tag != null) {
					if( ! dataElements.containsKey( tag)) {
						for( int idx = 0; idx < depth; idx++) System.err.print( "  ");
						System.err.println( "couldn't resolve tag [" + tag + ']');
					}
				}
			}
		}
	}
	
	
	
	private void buildType() throws Exception {
		TablesReader dictParser = new TablesReader();
		File xmlfile = new File( directory, "11_06pu/tables.xml");
		dictParser.parse( xmlfile);
		TableDef registry = dictParser.lookup( "Registry of DICOM data elements");
		for( ValueRow row : registry.getRows()) {
			putDicomElement( row);
		}
		
		TablesReader moduleParser = new TablesReader();
		xmlfile = new File( directory, "11_03pu/tables.xml");
		moduleParser.parse( xmlfile);
		modules = moduleParser.getTables();
		
		TablesReader tableParser = new TablesReader(); 
		xmlfile = new File( directory, "11_04pu/tables.xml");
		tableParser.parse( xmlfile);
		
		TableDef table = tableParser.lookup( "Modality Worklist Attributes");
		
		typeConstructor = new FileTypeConstructor( isDebug, hasTagOrder, "ModalityWorklistItem", null, "Modality Worklist Attributes");
		// currentLevel starts at -1 so the first row closes nothing. After that, one open element
		// is closed per level dropped, so going from level 2 to level 0 makes two endElement
		// calls.
		int currentLevel = -1;
		int level = 0;
		for( ValueRow row : table.getRows()) {
			if( row.isEmpty()) continue;
			
			String descr = row.getColumnValue( "descr");
			String tag = row.getColumnValue( "tag");
			String remark = row.getColumnValue( "remark");
			boolean containsSingleItem = false;
			// When descr already appears within the remark's first 16 characters, the remark
			// stands alone; otherwise descr is prepended as its first sentence.
			if( remark != null) {
				containsSingleItem = remark.contains( "shall contain only a single Item");
				int index = remark.indexOf( descr);
				if( index >= 0 && index < 16) remark = remark.trim();
				else {
					remark = descr + ".\n" + remark.trim();
				}
			}
			
			String colType = row.getColumnValue( "colType");
			
			level = row.getLevel();
			for( ; currentLevel > level; currentLevel--) {
				typeConstructor.endElement();
			}
			currentLevel = level;
			
			if( tag == null) ;
			else if( dataElements.containsKey( tag)) {
				DicomElementDescr dataElementDescr = dataElements.get( tag);
				String keyword = dataElementDescr.getKeyword();
				String valueRepr = dataElementDescr.getVrString();
				boolean isSequence = "SQ".equals( valueRepr);
				if( isSequence) {
					// Sequence cardinality is REQUIRED for type 1 with a single-item remark and
					// MULTIPLE for type 1 otherwise. It is OPTIONAL for any other type with a
					// single-item remark, and ANY for the rest.
					Cardinality card = Cardinality.ANY;
					if( "1".equals( colType)) {
						if( containsSingleItem) card = Cardinality.REQUIRED;
						else card = Cardinality.MULTIPLE;
					}
					else {
						if( containsSingleItem) card = Cardinality.OPTIONAL;
					}
					
					typeConstructor.startElement( keyword, tag, colType, card, descr, remark);
				}
				else {
					typeConstructor.addSimpleElement( keyword, tag, colType, valueRepr, descr, remark);
				}
			}
			
			String prefix = "All other Attributes from ";
			int plen = prefix.length();
			// A row can both add an element and pull in a module. The module's rows are added at
			// the depth the constructor has reached after this row.
			if( descr.regionMatches( true, 0, prefix, 0, plen)) {
				String refName = descr.substring( plen).trim();
				if( refName.startsWith( "the"))
					refName = refName.substring( 3).trim();
				
				int modIdx = refName.indexOf( "Module");
				if( modIdx > 0) refName = refName.substring( 0, modIdx + 6);
				else {
					int sequIdx = refName.indexOf( "Sequence");
					if( sequIdx > 0) {
						refName = refName.substring( 0, sequIdx);
						refName = refName + "Module";
					}
				}
				
				TableDef refTable = modules.lookup( refName);
				if( refTable == null) {
					System.out.println( "couldn't resolve " + refName);
					continue;
				}
				
				log( 0, "  -- include " + descr);
				includeAttributes( refTable, 1);
				log( 0, "  -- included " + descr);
			}
		}
		
		// Closes every element still open so the type is complete before it is written; the file
		// name depends on hasTagOrder.
		while( typeConstructor.getDepth() > 0) {
			typeConstructor.endElement();
		}
		
		String filename = hasTagOrder ? "OrderedModalityWorklistItem.xsd" : "ModalityWorklistItem.xsd";
		File outfile = new File( directory, filename);
		
		OutputStream output = new BufferedOutputStream( new FileOutputStream( outfile));
		typeConstructor.writeMessageType( output);
		
		System.out.println( "written to " + outfile);
	}
	
	
	private void log( int depth, String text) {
		// Prints only in debug mode, indenting two spaces per depth.
		if( ! isDebug) return;
		for( int i = 0; i < depth; i++) System.out.print( "  ");
		System.out.println( text);
	}
	
	
	private void includeAttributes( TableDef table, int depth) throws Exception {
		// initialDepth bounds this include: closing never goes below it, and every element the
		// module opened is closed before returning, so the caller sees its depth unchanged.
		int initialDepth = typeConstructor.getDepth();
		// This is the tag of the element current when the include began. It is used to skip the
		// module's first tagged row when that row repeats the same element.
		String includersSequenceTag = typeConstructor.getCurrentElement().getTag();
		
		int currentLevel = -1;
		int level = 0;
		boolean isFirst = true;
		for( ValueRow row : table.getRows()) {
			if( row.isEmpty()) continue;
			
			String name = row.getColumnValue( "name");
			String tag = row.getColumnValue( "tag");
			// Module tables use the columns description and type, where the worklist table uses
			// descr and colType.
			String descr = row.getColumnValue( "description");
			String type = row.getColumnValue( "type");

			level = row.getLevel();
			for( ; currentLevel > level; currentLevel--) {
				// A level drop below the module's starting depth only prints a warning instead of
				// closing the includer's elements.
				if( typeConstructor.getDepth() <= initialDepth) System.err.println( "strange");
				else typeConstructor.endElement();
			}
			currentLevel = level;
			
			if( tag == null) ;
			else if( dataElements.containsKey( tag)) {
				// skip the including sequence itself if it is repeated as first row
				if( isFirst && tag.equals( includersSequenceTag)) {
					isFirst = false;
					continue;
				}
				// Only the first row with a registered tag is compared, so a later row with the
				// same tag is added normally.
				isFirst = false;
				
				DicomElementDescr dataElementDescr = dataElements.get( tag);
				String keyword = dataElementDescr.getKeyword();
				String valueRepr = dataElementDescr.getVrString();
				boolean isSequence = "SQ".equals( valueRepr);
				if( isSequence) {
					Cardinality card = Cardinality.ANY;
					// Inside modules a sequence is MULTIPLE when its type starts with 1, as in 1
					// or 1C, and ANY otherwise.
					if( type != null && type.length() > 0 && type.charAt( 0) == '1')
						card = Cardinality.MULTIPLE;

					typeConstructor.startElement( keyword, tag, type, card, name, descr);
				}
				else {
					typeConstructor.addSimpleElement( keyword, tag, type, valueRepr, name, descr);
				}
			}
			
			if( name != null && name.startsWith( "Include ")) {
				int namelen = name.length();
				int idx;
				// Target resolution follows the same three tries as in analyzeTable.
				for( idx = 8; idx < namelen; idx++) {
					char ch = name.charAt( idx);
					if( Character.isLetter( ch)) break;
				}
				
				int beginIndex = idx;
				for( ; idx < namelen; idx++) {
					char ch = name.charAt( idx);
					if( Character.isLetter( ch) || ch == ' ' || Character.isDigit( ch)) continue;
					break;
				}
				
				String refName = name.substring( beginIndex, idx);
				TableDef refTable = modules.lookup( refName);
				if( refTable == null) {
					idx = name.indexOf( "Table ");
					if( idx > 0) {
						String tableName = name.substring( idx);
						if( tableName.contains( "Macro"))
							System.out.println( "macro found: " + tableName);
						refTable = modules.lookup( tableName);
						if( refTable == null) {
							refName = name.substring( beginIndex, idx).trim();
							refTable = modules.lookup( refName);
						}
					}
				}
				
				// Unresolved includes are skipped here without a message, unlike in analyzeTable.
				if( refTable == null) ;
				else {
					log( depth, "  -- {" + name);
					// depth only controls log indentation; the nesting of elements is tracked by
					// the constructor.
					includeAttributes( refTable, depth + 1);
					log( depth, "  -- } " + name);
				}
			}
		}

		while( typeConstructor.getDepth() > initialDepth) {
			typeConstructor.endElement();
		}
	}


	public static void main( String[] args) {
		if( args.length < 1) {
			System.out.println( "Usage: TableBuilder <directory> [ <command> ]\n");
			System.exit( 1);
		}
		
		TypeBuilder builder = new TypeBuilder( args[0]);
		try {
			String command = "build";
			// The command defaults to build. Any value other than analyze or build does nothing,
			// and exceptions are only printed.
			if( args.length > 1) command = args[1];
			
			if( command.equals( "analyze"))
				builder.analyzeTables();
			else if( command.equals( "build"))
				builder.buildType();
		}
		catch( Exception e) {
			e.printStackTrace();
		}
	}
	
}
