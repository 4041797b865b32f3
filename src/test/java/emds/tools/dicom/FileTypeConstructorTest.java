/*
 * Builds a small worklist-item type with FileTypeConstructor, writes it as an XSD, and reads it
 * back through DicomChannelTester.loadTypeTree. The read-back tree is compared against an expected
 * text dump. The same file is then used as a JAXP schema to validate item XML. Together the checks
 * show how tags, DICOM types and documentation end up in the written type, and which instances the
 * schema accepts.
 */
package emds.tools.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.decl.modell.MessageFormat;
import emds.epi.impl.adapter.dicom.DicomChannelTester;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.Cardinality;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class FileTypeConstructorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prints one line per element: display name, min..max, type name, the simple content type or
     * "-", the dicomtag and dicomtyp app info, and the documentation. Children are printed
     * recursively, indented two more spaces per level.
     */
    private static String describe(XMLElementDef def, String indent) {
        StringBuilder text = new StringBuilder(indent + def.getDisplayName() + " " + def.getMinOccurs() + ".."
                + def.getMaxOccurs() + " " + def.getTypename() + " "
                + (def.getContentType() == null ? "-" : def.getContentType().getSimpleType().getName()) + " "
                + def.lookupOrchestraAppInfo("dicomtag") + " " + def.lookupOrchestraAppInfo("dicomtyp") + " ["
                + def.getDocumentation() + "]\n");
        for (BaseContentDef child : def.getChildDefs()) {
            text.append(describe((XMLElementDef) child, indent + "  "));
        }
        return text.toString();
    }

    @Test
    public void writtenTypeReadsBackAndValidatesItems() throws Exception {
        FileTypeConstructor types = new FileTypeConstructor(false, true, "ModalityWorklistItem", null, "An item");
        // The sequence is added before the patient elements, but the dump lists elements by tag
        // order: (0010,…) before (0040,…), and inside the sequence (0040,0001) before (0040,0002).
        types.startElement("ScheduledProcedureStepSequence", "(0040,0100)", "1", Cardinality.MULTIPLE, "SPS", "");
        types.addSimpleElement("ScheduledProcedureStepStartDate", "(0040,0002)", "1", "DA", "Start Date", "day");
        types.addSimpleElement("ScheduledStationAETitle", "(0040,0001)", "1", "AE", "Station AE Title", null);
        types.endElement();
        types.addSimpleElement("PatientName", "(0010,0010)", "1", "PN", "Patient's Name", null);
        // Type "2" reads back as 0..1 and type "1" as 1..1; the MULTIPLE sequence becomes 1..*.
        types.addSimpleElement("PatientID", "(0010,0020)", "2", "LO", "Patient ID", null);
        // A second PatientName definition adds no element. The dump shows a single PatientName
        // that keeps type 1 and takes this call's documentation.
        types.addSimpleElement("PatientName", "(0010,0010)", "3", "PN", "Other", "the name");
        File xsd = tmp.newFile("item.xsd");
        try (OutputStream out = new FileOutputStream(xsd)) {
            types.writeMessageType(out);
        }

        RootElementDef root = DicomChannelTester.loadTypeTree(xsd);
        // A type tree loaded this way defaults to the DICOM message format.
        assertEquals(MessageFormat.DICOM, root.getDefaultFormat());
        assertEquals("ModalityWorklistItem 1..1 null - null 1 [An item]\n"
                + "  PatientName 1..1 PN string (0010,0010) 1 [the name]\n"
                + "  PatientID 0..1 LO string (0010,0020) 2 [Patient ID]\n"
                + "  ScheduledProcedureStepSequence 1..* null - (0040,0100) 1 []\n"
                + "    ScheduledStationAETitle 1..1 AE string (0040,0001) 1 [Station AE Title]\n"
                + "    ScheduledProcedureStepStartDate 1..1 DA date (0040,0002) 1 [day]\n",
                describe(root, ""));

        Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(xsd).newValidator();
        String step = "<ScheduledProcedureStepSequence><ScheduledStationAETitle>MOD1</ScheduledStationAETitle>"
                + "<ScheduledProcedureStepStartDate>%s</ScheduledProcedureStepStartDate>"
                + "</ScheduledProcedureStepSequence>";
        String item = "<ModalityWorklistItem><PatientName>Doe^Jane</PatientName>%s</ModalityWorklistItem>";
        // Two step items are valid because the sequence allows more than one occurrence.
        validator.validate(new StreamSource(new StringReader(String.format(item,
                String.format(step, "2024-01-15") + String.format(step, "2024-01-16")))));
        // The DA element maps to an XML date, so only the dashed form is accepted. PatientID
        // placed after the sequence breaks the tag-ordered sequence of elements.
        for (String wrong : new String[] {String.format(item, String.format(step, "20240115")),
                String.format(item, ""),
                String.format(item, String.format(step, "2024-01-15") + "<PatientID>7</PatientID>")}) {
            try {
                validator.validate(new StreamSource(new StringReader(wrong)));
                fail("valid: " + wrong);
            } catch (SAXException expected) {
                // the schema rejects a wrong date, a missing sequence and a wrong order
            }
        }
    }
}
