/*
 * Command-line tool that parses a content.xml file from a DICOM standard part with one of the
 * table handlers and writes the collected tables as XML next to the input. main picks the command,
 * each extract method supplies a handler and an input path relative to the directory, and
 * writeTables serializes the tables through FileMessageConstructor.
 */
package emds.tools.dicom;

import java.io.File;
import java.nio.charset.Charset;

public class TableExtractor {
    private File directory;

    TableExtractor(String path) {
        directory = new File(path);

    }

    private void extractDirectory(String path) throws Exception {
        TableHandler dicomDirParser = new ParseDICOM06Content();
        File xmlfile = new File(directory, path);
        dicomDirParser.parse(xmlfile);
        File outfile = new File(xmlfile.getParent(), "tables.xml");
        writeTables(dicomDirParser.getTables(), outfile);
    }

    private void extractModules(String path) throws Exception {
        TableHandler moduleParser = new ParseDICOM03Content();
        File xmlfile = new File(directory, path);
        moduleParser.parse(xmlfile);
        // Both the modules and worklist commands write tables0.xml, and each run replaces the
        // file.
        File outfile = new File(xmlfile.getParent(), "tables0.xml");
        writeTables(moduleParser.getTables(), outfile);
    }

    private void extractTable(String path, String tablename) throws Exception {
        TableHandler tableParser = new ParseTableContent(tablename);
        File xmlfile = new File(directory, path);
        tableParser.parse(xmlfile);
        File outfile = new File(xmlfile.getParent(), "tables0.xml");
        writeTables(tableParser.getTables(), outfile);
    }

    /**
     * Output shape: tables, then table with name and optional ref attributes, then row with pos
     * and level attributes, then one element per column holding its value. Each row is indented by
     * two spaces and followed by a newline, and every createElement is balanced by closeElement.
     */
    private static void writeTables(TableSet tableset, File outfile) throws Exception {
        MessageConstructor constructor = new FileMessageConstructor(outfile, Charset.forName("UTF-8"));
        constructor.createElement("tables");
        constructor.writeNewline();
        for (TableDef tableDef : tableset.getTables()) {
            constructor.createElement("table"); 
            constructor.setAttribute("name", tableDef.getName());
            String ref =  tableDef.getReference();
            if (ref != null) {
                constructor.setAttribute("ref", ref);
            }
            constructor.writeNewline();
            // Level column elements are written only for structured tables, but the level
            // attribute is written for every row.
            boolean addLevel = tableDef.isStructured();
            int pos = 0;
            for (ValueRow row : tableDef.getRows()) {
               constructor.addContent("  ");
               constructor.createElement("row");
               // pos counts from 1 within each table.
               pos++;
               constructor.setAttribute("pos", Integer.toString(pos));
               constructor.setAttribute("level", Integer.toString(row.getLevel())); 
               for (TableColumn column :  row.getColumns()) {
                   String name = column.getName();
                   if (addLevel || !name.equals("level")) {
                       constructor.createElement(name);
                       constructor.addContent(column.getValue());
                       constructor.closeElement();
                   }
               }
               constructor.closeElement();
               constructor.writeNewline();
            }
            constructor.closeElement();
            constructor.writeNewline();
        }
        constructor.closeElement();
        constructor.writeNewline();
        constructor.close();
    }

    public static void main(String[] args) {
        // Exits with status 1 when no directory is given.
        if (args.length < 1) {
           System.out.println("Usage: TableExtractor <directory> [ <command> ]\n");
           System.exit(1);
        }
        TableExtractor extractor = new TableExtractor(args[0]);
        try {
            // Defaults to "modules". An unknown command does nothing, and exceptions are printed
            // rather than rethrown.
            String command = "modules";
            if (args.length > 1) {
               command = args[1];
            }
            if (command.equals("worklist")) {
                extractor.extractTable("11_04pu/content.xml", "Modality Worklist Attributes");
            } else if (command.equals("directory")) {
                extractor.extractDirectory("11_06pu/content.xml");
            } else if (command.equals("modules")) {
                extractor.extractModules("11_03pu/content.xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
