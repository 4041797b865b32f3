/*
 * Drives the DICOM table tools from start to end: TableExtractor reads an OpenDocument content.xml
 * in a part folder and writes that part's tables as XML, TypeBuilder analyzes those tables and
 * builds an XML Schema type, and TablesReader parses a tables file back into rows. Each test works
 * in its own temporary folder. The run helper calls a tool's main with the folder and a mode and
 * returns all it printed, and the tests search that text for expected messages.
 */
package emds.tools.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.impl.adapter.dicom.DicomChannelTester;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TablePipelineTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so files written by
     * one test do not reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Renders a definition as "name min..max", followed by its children in parentheses. Every
     * child, the last one included, is followed by ", ", which is why the expected trees end in ",
     * )". Each child is cast to XMLElementDef, so any other kind of content throws
     * ClassCastException.
     */
    private static String tree(XMLElementDef def) {
        StringBuilder text = new StringBuilder(def.getDisplayName() + " " + def.getMinOccurs() + ".." + def.getMaxOccurs());
        if (!def.getChildDefs().isEmpty()) {
            text.append(" (");
            for (BaseContentDef child : def.getChildDefs()) {
                text.append(tree((XMLElementDef) child)).append(", ");
            }
            text.append(")");
        }
        return text.toString();
    }

    /** Runs a program's main and returns what it printed to standard output and error. */
    private static String run(boolean extractor, String... args) {
        // Both streams are saved before they are redirected and are restored in the finally block,
        // so a tool that throws still leaves System.out and System.err as they were for later
        // tests.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        // Standard error goes to the same buffer, so warnings and normal output come back
        // interleaved in one string.
        System.setErr(capture);
        try {
            if (extractor) {
                TableExtractor.main(args);
            } else {
                TypeBuilder.main(args);
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Decoded with the platform's default charset, the same charset the PrintStream used to
        // encode.
        return buffer.toString();
    }

    @Test
    public void samplesGoThroughExtractorAndBuilder() throws Exception {
        File dir = tmp.getRoot();
        // Each part gets its own subfolder holding a copy of its sample content.xml. The samples
        // path is relative to the working directory, so the copies are found only when the test
        // runs from the folder that holds samples.
        for (String part : new String[] {"11_03pu", "11_04pu", "11_06pu"}) {
            Path target = new File(dir, part).toPath();
            Files.createDirectories(target);
            Files.copy(new File("samples/" + part + "/content.xml").toPath(), target.resolve("content.xml"));
        }
        // One extractor run for each mode over the whole root; what these runs print is not
        // checked.
        run(true, dir.getPath(), "directory");
        run(true, dir.getPath(), "modules");
        run(true, dir.getPath(), "worklist");
        // For 11_06pu the extractor's result is read from tables.xml, while for 11_04pu it is read
        // from tables0.xml below.
        String registry = read(new File(dir, "11_06pu/tables.xml"));
        assertTrue(registry.contains("<table name='Registry of DICOM data elements' ref='Table 6-1'>"));
        assertTrue(registry.contains("<keyword>LengthToEnd</keyword><vr>UL</vr><vm>1</vm><column6>RET</column6>"));
        assertFalse("repeated header row is dropped", registry.contains("<tag>Tag</tag>"));
        assertTrue(read(new File(dir, "11_04pu/tables0.xml")).contains("<descr>Scheduled Procedure Step ID</descr>"
                + "<tag>(0040,0009)</tag><keyType>O</keyType><colType>1</colType></row>"));
        // The builder runs only after tables0.xml of 11_03pu and 11_04pu has been copied over
        // their tables.xml. REPLACE_EXISTING keeps the copy from failing when a tables.xml is
        // already there.
        for (String part : new String[] {"11_03pu", "11_04pu"}) {
            Files.copy(new File(dir, part + "/tables0.xml").toPath(), new File(dir, part + "/tables.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        String analysis = run(false, dir.getPath(), "analyze");
        // The log is passed as the failure message, so a failed assertion shows the whole analysis
        // output.
        assertTrue(analysis, analysis.contains("  analyze Table 8.8-1"));
        assertFalse(analysis, analysis.contains("couldn't resolve"));
        run(false, dir.getPath(), "build");
        File xsd = new File(dir, "ModalityWorklistItem.xsd");
        // Compares the full text of the schema, so any change in element order, spacing or
        // attributes of the built type must also be made in the file under samples.
        assertEquals("the shipped type is the built one", read(new File("samples/ModalityWorklistItemExpanded.xsd")), read(xsd));
        XMLElementDef root = DicomChannelTester.loadTypeTree(xsd);
        assertEquals("ModalityWorklistItem 1..1 (ScheduledProcedureStepSequence 1..1 (ScheduledStationAETitle 1..1, "
                + "ScheduledProcedureStepStartDate 1..1, ScheduledProcedureStepStartTime 1..1, Modality 1..1, "
                + "ScheduledPerformingPhysicianName 0..1, ScheduledProcedureStepDescription 0..1, ScheduledStationName 0..1, "
                + "ScheduledProtocolCodeSequence 0..* (CodeValue 0..1, CodingSchemeDesignator 0..1, CodeMeaning 0..1, ), "
                + "ScheduledProcedureStepID 1..1, ScheduledProcedureStepStatus 0..1, ), RequestedProcedureID 1..1, "
                + "StudyInstanceUID 1..1, AccessionNumber 0..1, PatientName 1..1, PatientID 1..1, IssuerOfPatientID 0..1, "
                + "PatientBirthDate 0..1, PatientSex 0..1, PatientAge 0..1, PatientWeight 0..1, )", tree(root));
        // Going by the tree asserted above, child 0 of the root is ScheduledProcedureStepSequence
        // and its child 1 is ScheduledProcedureStepStartDate. That element's type name and its two
        // app-info values are checked together in one array.
        XMLElementDef date = (XMLElementDef) ((XMLElementDef) root.getChildDefs().get(0)).getChildDefs().get(1);
        assertArrayEquals(new String[] {"DA", "(0040,0002)", "1"}, new String[] {date.getTypename(),
                date.lookupOrchestraAppInfo("dicomtag"), date.lookupOrchestraAppInfo("dicomtyp")});
    }

    @Test
    public void readsIndentedTables() throws Exception {
        File file = tmp.newFile("tables.xml");
        // Rows and cells are separated by newlines and indentation, and the second row has no
        // descr element.
        Files.writeString(file.toPath(), "<tables>\n<table name='T'>\n  <row level='0'>\n    <tag>(0008,0005)</tag>\n"
                + "    <descr>Specific Character Set</descr>\n  </row>\n  <row level='1'>\n    <tag>(0008,0006)</tag>\n"
                + "  </row>\n</table>\n</tables>\n");
        TablesReader reader = new TablesReader();
        reader.parse(file);
        StringBuilder columns = new StringBuilder();
        for (ValueRow row : reader.lookup("T").getRows()) {
            columns.append(row.getColumnValue("tag")).append('|').append(row.getColumnValue("descr")).append('|');
        }
        // getColumnValue gives null for the missing descr, and StringBuilder appends that as the
        // text "null".
        assertEquals("(0008,0005)|Specific Character Set|(0008,0006)|null|", columns.toString());
    }

    /**
     * Builds ODF table markup, with one row for each argument and one cell for each |-separated
     * field. The split limit of -1 keeps trailing empty fields, so "|||" yields four empty cells
     * and "Attribute||" yields three. Cell text is inserted as it stands, so callers pass text
     * that is already escaped for XML.
     */
    private static String table(String... rows) {
        StringBuilder text = new StringBuilder("<table:table>");
        for (String row : rows) {
            text.append("<table:table-row>");
            for (String cell : row.split("\\|", -1)) {
                text.append("<table:table-cell><text:p>").append(cell).append("</text:p></table:table-cell>");
            }
            text.append("</table:table-row>");
        }
        return text.append("</table:table>").toString();
    }

    @Test
    public void captionsHeadersLevelsAndWriter() throws Exception {
        // The C.2 table, with 19 empty paragraphs between its caption and the table, is expected
        // in the output. The C.3 table, with one more empty paragraph, is not.
        String fill19 = "<text:p/>".repeat(19);
        // Expected results traced from this content: the table after "Table C.9-1 Not a caption"
        // gives no table in the output. Under "Table 5" the header cells become the element names
        // name, tag, type and description, and "&gt;&gt;A &amp; B" becomes level 2 with both >
        // removed. The all-empty row becomes an empty row with level 0, and pos counts data rows
        // from 1. "C.1<tab/>P's Module" gives ref C.1, its empty second header is named column2,
        // and empty cells give no element. C.4 repeats the name P's Module, so it is left out and
        // a message is logged.
        String content = "<office:document-content xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
                + " xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'"
                + " xmlns:table='urn:oasis:names:tc:opendocument:xmlns:table:1.0'><office:body><office:text>"
                + "<text:p>Table C.9-1 Not a caption</text:p>" + table("Attribute", "S")
                + "<text:p>Table 5 Code Things</text:p>"
                + table("Attribute Name|Tag|Type|Attribute Description", "&gt;&gt;A &amp; B|(0008,0100)|1|x &lt; y", "|||")
                + "<text:p>C.1<text:tab/>P's Module</text:p>" + table("Attribute||", "Z|(0010,0010)|")
                + "<text:p>C.2 Kept Module</text:p>" + fill19 + table("Attribute", "K")
                + "<text:p>C.3 Lost Module</text:p>" + fill19 + "<text:p/>" + table("Attribute", "L")
                + "<text:p>C.4 P's Module</text:p>" + table("Attribute", "Dup")
                + "</office:text></office:body></office:document-content>";
        // The part folder is named 11_03pu, and the modules run writes its result to tables0.xml
        // inside it.
        File part = tmp.newFolder("11_03pu");
        Files.write(new File(part, "content.xml").toPath(), content.getBytes(StandardCharsets.UTF_8));
        String log = run(true, tmp.getRoot().getPath(), "modules");
        assertTrue(log, log.contains("table P's Module is already contained!"));
        assertEquals("<?xml version='1.0' encoding='UTF-8'?>\n<tables>\n"
                + "<table name='Table 5'>\n"
                + "  <row pos='1' level='2'><name>A &amp; B</name><tag>(0008,0100)</tag><type>1</type>"
                + "<description>x &lt; y</description></row>\n"
                + "  <row pos='2' level='0'/>\n</table>\n"
                + "<table name='P&apos;s Module' ref='C.1'>\n"
                + "  <row pos='1' level='0'><attribute>Z</attribute><column2>(0010,0010)</column2></row>\n</table>\n"
                + "<table name='Kept Module' ref='C.2'>\n  <row pos='1' level='0'><attribute>K</attribute></row>\n</table>\n"
                + "</tables>\n", read(new File(part, "tables0.xml")));
    }
}
