/*
 * Pulls captioned tables out of an OpenDocument file streamed through SAX, leaving header naming,
 * row filtering and extra caption patterns to subclasses. Paragraph text outside tables is scanned
 * for a caption, which then stays pending for 20 element starts. A table:table starting within
 * them opens a TableDef via foundTable. Its row 0 becomes the HeaderRow and later rows become
 * ValueRow1s bound to it, with each cell's text gathered in buffer until the cell ends. At the
 * table's end finishTable stores it in tables if TableDef.finish accepts it.
 */
package emds.tools.dicom;

import emds.util.OrchestraFactoryLoader;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class TableHandler extends DefaultHandler  {
	
	static final String tableURI = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
	static final String textURI = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
	
	private boolean inText = false;
	private String textContent0;		// predecessor of current text content
	private String textContent;			// current text content
	private String tablename = null;
	private String reference = null;
	private int distCount = 0;
	private boolean tableFound = false;
	private int tableRow = 0;
	private int tableCell = 0;
	private StringBuilder buffer = new StringBuilder();
	private TableSet tables = new TableSet();
	private TableDef currentTable;
	private HeaderRow header;
	private ValueRow1 currentRow;
	
	
	public void parse( File xmlfile) throws Exception {
		SAXParserFactory factory = OrchestraFactoryLoader.newSAXParserFactory();
		factory.setNamespaceAware( true);
		SAXParser parser = factory.newSAXParser();
		parser.parse( xmlfile, this);
	}
	
	
	public TableSet getTables() {
		return tables;
	}
	
	
	public void startElement( String uri, String localName, 
							  String qName, Attributes attributes) {
		// forget a table caption that is not followed by a table soon enough
		if( tablename != null) {
			// Every element start counts, in any namespace. The table element itself counts too,
			// so the table must be among the next 20 starts after the caption.
			distCount++;
			if( distCount > 20) {
				tablename = null;
				distCount = 0;
			}
		}
		
		// Any text:p enables characters, including paragraphs inside table cells, which is how
		// cell text reaches buffer.
		if( textURI.equals( uri) && "p".equals( localName)) inText = true;
		if( ! tableURI.equals( uri)) return;
		
		// Tables with no pending caption are ignored entirely, since tableFound stays false and
		// their rows and cells are skipped.
		if( tablename != null && "table".equals( localName)) {
			distCount = 0;
			tableFound = true;
			tableRow = 0;
			buffer.setLength( 0);
			
			this.foundTable( tablename, reference);
			
			tablename = null;
			reference = null;
		}
		else if( tableFound && "table-row".equals( localName)) {
			tableCell = 0;
			
			// Post-increment numbers the first row 0, which foundRow treats as the header.
			this.foundRow( tableRow++);
		}
		else if( tableFound && "table-cell".equals( localName)) tableCell++;
	}
	
	
	
	public void endElement( String uri, String localName, String qName) 
		throws SAXException {
		if( textURI.equals( uri) && "p".equals( localName)) {
			inText = false;
			return;
		}
		
		if( ! tableFound) return;
		if( ! tableURI.equals( uri)) return;
		
		if( "table".equals( localName)) {
			tableFound = false;
			this.finishTable();
		}
		else if( "table-cell".equals( localName)) {
			// A cell with several paragraphs yields their text joined with no separator, trimmed
			// as a whole.
			String value = buffer.toString();
			buffer.setLength( 0);
			
			foundColumn( value.trim());
		}
		else if( "table-row".equals( localName)) {
			finishRow();
		}
	}
	

	
	public TableDef lookup( String tablename) {
		return tables.lookup( tablename);
	}
	
	
	/**
	 * Returns the length of a leading section number, or 0 if there is none. For "C.7.1 Patient
	 * Module" it reads C, ., 7, ., 1, reaches the space and returns 5. It returns 0 when the first
	 * character is neither uppercase nor a digit, when anything but a digit or dot precedes the
	 * first space, or when there is no space.
	 */
	private static int extractReference( String content) {
		int rlen = content.length();
		if( rlen == 0) return 0;
		
		char first = content.charAt( 0);
		if( ! Character.isUpperCase( first) && ! Character.isDigit( first)) return 0;
		
		for( int idx = 1; idx < rlen; idx++) {
			char ch = content.charAt( idx);
			if( ch == ' ') return idx;
			if( ch == '.' || Character.isDigit( ch)) continue;
			return 0;
		}
		
		return 0;
	}

	
	/**
	 * A leading section number in the caption replaces any reference passed in. For "C.7.1 Patient
	 * Module" the table is named "Patient Module" with reference "C.7.1".
	 */
	public void foundTable( String content, String reference) {
		int plen = extractReference( content);
		if( plen > 0) {
			reference = content.substring( 0, plen);
			content = content.substring( plen).trim();
		}
		
		if( reference != null && reference.length() > 0) {
			System.out.print( reference);
			System.out.print( ":\t");
		}
		System.out.println( content);
		
		currentTable = new TableDef( content, reference);
	}
	
	
	/**
	 * Row 0 starts a fresh HeaderRow and sets currentRow to null, which tells foundColumn and
	 * finishRow that header cells are being read.
	 */
	public void foundRow( int rownum) {
		if( rownum > 0) currentRow = new ValueRow1( rownum, header);
		else {
			header = new HeaderRow();
			currentRow = null;
		}
	}
	
	
	public void foundColumn( String value) {
		if( currentRow == null) header.addValue( getHeader( value));
		else currentRow.addValue( value);
	}
	
	
	public void finishRow() {
		if( currentRow == null) currentTable.setHeader( header);
		else {
			if( filterRow( currentRow)) currentTable.addRow( currentRow);
		}
	}
	
	
	public abstract boolean filterRow( ValueRow1 row);
	
	
	public void finishTable() {
		if( currentTable.finish()) tables.add( currentTable);
		currentTable = null;
	}
	
	
	public abstract String getHeader( String value);
	
	
	public abstract boolean matchesTablename( String name);
	
	
	public void characters( char[] chars, int start, int length)
		throws SAXException {
		
		if( ! inText) return;
		
		textContent0 = textContent;
		textContent = new String( chars, start, length);
		
		if( tableFound) buffer.append( textContent);
		else {
			if( textContent.startsWith( "Table")) {
				// Scanning starts after "Table" plus one character and skips digits, dots and
				// dashes. The caption is kept only if the run ends at a space, or at a digit at
				// text end. "Table 7.1-2 Patient" gives "Table 7.1-2", while "Table of Contents"
				// stops at "o" and is ignored.
				int idx = 6;
				char ch = 'x';
				for( ; idx < textContent.length(); idx++) {
					ch = textContent.charAt( idx);
					if( Character.isDigit( ch) || ch == '.' || ch == '-') continue;
					break;
				}
				if( ( Character.isDigit( ch) || ch == ' ') && tablename == null)
					tablename = textContent.substring( 0, idx);
			}
			
			if( matchesTablename( textContent)) {
				tablename = textContent;
				
				int tlen = textContent0 == null ? 0 : textContent0.length();
				// The previous chunk, if any, becomes the reference only if it is 1 to 19 characters
				// long and ends in a digit.
				if( tlen < 20 && tlen > 0) {
					if( Character.isDigit( textContent0.charAt( tlen - 1)))
						reference = textContent0;
				}
			}
		}
	}
}
