/*
 * Rebuilds a TableSet from a plain XML form in which each table element carries name and ref
 * attributes and holds row elements. Every child element of a row becomes one column, named by its
 * qualified name and valued with the text gathered since that child began. The parser is not
 * namespace aware, so qName is what gets matched.
 */
package emds.tools.dicom;

import emds.util.OrchestraFactoryLoader;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TablesReader extends DefaultHandler {
	
	private TableSet tables;
	private TableDef currentTable;
	private ValueRow2 currentRow;
	private StringBuilder currentText;
	
	
	
	public TablesReader() {
		tables = new TableSet();
		currentText = new StringBuilder();
	}
	
	
	public void parse( File xmlfile) throws Exception {
		SAXParserFactory factory = OrchestraFactoryLoader.newSAXParserFactory();
		SAXParser parser = factory.newSAXParser();
		parser.parse( xmlfile, this);
	}
	
	
	public TableSet getTables() {
		return tables;
	}
	
	
	public TableDef lookup( String tablename) {
		return tables.lookup( tablename);
	}
	
	
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		if( currentRow != null) currentText.append( chars, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if( qName.equals( "table")) {
			// Ending a table hands it to TableSet.add, which drops duplicate names.
			tables.add( currentTable);
			currentTable = null;
		}
		if( qName.equals( "row")) {
			currentTable.addRow( currentRow);
			currentRow = null;
		}
		else if( currentRow != null) {
			currentRow.add( qName, currentText.toString());
			currentText.setLength( 0);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Text before an element, such as indentation, belongs to no column.
		currentText.setLength( 0);
		if( qName.equals( "table")) {
			// A still-open table is only reported; it is then replaced and never added.
			if( currentTable != null) System.err.println( "table " + currentTable.getName() + " not closed!");
			
			String name = attributes.getValue( "name");
			String ref = attributes.getValue( "ref");
			currentTable = new TableDef( name, ref);
		}
		else if( qName.equals( "row")) {
			currentRow = new ValueRow2();
			String lstr = attributes.getValue( "level");
			// Every row needs a level attribute, and an empty one leaves setLevel uncalled.
			if( lstr.length() > 0) {
				int level = Integer.parseInt( lstr);
				currentRow.setLevel( level);
			}
		}
	}

	
}
