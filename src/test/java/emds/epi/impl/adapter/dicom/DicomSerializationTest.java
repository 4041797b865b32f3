/*
 * Checks that a worklist item survives a DICOM round trip through DicomMessageSerializer and
 * DicomMessageParser, and tests two parser-side helpers. setUp loads the service registry from the
 * test configuration, writes a small item schema with FileTypeConstructor to a temporary XSD,
 * registers it as message type 1 of scenario "SER" in the memory persistence service, and
 * configures the parser against that reference. Each test depends on this order: message() needs
 * the registry's MessageStore, and the parser needs the registered scenario. The round-trip test
 * serializes an XML-built item, reads the bytes with dcm4che and then parses the same bytes back
 * into a message. The other tests cover building a search expression from C-FIND keys and parsing
 * DICOM time forms.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.services.MemoryPersistenceService;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.Cardinality;
import emds.tools.dicom.FileTypeConstructor;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.namespace.QName;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

public class DicomSerializationTest {
    /**
     * The same constant names the sequence in the schema and in the test XML, so the two always
     * match.
     */
    private static final String SPS = "ScheduledProcedureStepSequence";
    private File xsd;
    private DicomMessageParser parser;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = new FileInputStream("samples/orchestra_configuration.test.xml")) {
            new ServiceRegistryImpl().initialize(in, true);
        }
        xsd = File.createTempFile("item", ".xsd");
        xsd.deleteOnExit();
        FileTypeConstructor types = new FileTypeConstructor(false, true, "ModalityWorklistItem", null, "item");
        // AccessionNumber is DICOM type "2", meaning required but allowed to be empty; message()
        // never supplies it, so the round trip expects it written with an empty value.
        types.addSimpleElement("AccessionNumber", "(0008,0050)", "2", "SH", "Accession Number", null);
        types.addSimpleElement("PatientName", "(0010,0010)", "1", "PN", "Patient's Name", null);
        // PatientID is type "1", so it must have a value; the failing case at the end of the
        // round-trip test depends on this.
        types.addSimpleElement("PatientID", "(0010,0020)", "1", "LO", "Patient ID", null);
        types.addSimpleElement("PatientBirthDate", "(0010,0030)", "2", "DA", "Birth Date", null);
        // Elements added between startElement and endElement become children of the multi-valued
        // step sequence.
        types.startElement(SPS, "(0040,0100)", "1", Cardinality.MULTIPLE, "SPS", "");
        types.addSimpleElement("Modality", "(0008,0060)", "1", "CS", "Modality", null);
        types.addSimpleElement("ScheduledProcedureStepStartDate", "(0040,0002)", "1", "DA", "Date", null);
        types.addSimpleElement("ScheduledProcedureStepStartTime", "(0040,0003)", "1", "TM", "Time", null);
        types.endElement();
        try (OutputStream out = new FileOutputStream(xsd)) {
            types.writeMessageType(out);
        }
        ProcessScenario scenario = new ProcessScenario("SER");
        // The scenario name must match the one passed to parser.configure below, and the returned
        // reference is what the parser config points at.
        Reference<MessageType> typeRef = scenario.add(MessageType.class, 1, "item", new MessageType(xsd));
        ((MemoryPersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                MemoryPersistenceService.class)).addScenario(scenario);
        DicomParserConfig parserConfig = new DicomParserConfig();
        parserConfig.setMsgTypeRef(typeRef);
        parser = new DicomMessageParser();
        parser.configure("SER", parserConfig);
    }

    /**
     * The patient fragment sits between PatientName and PatientBirthDate so that schema order
     * holds; passing "" leaves out PatientID entirely. Dates and times are written in XML form
     * with dashes and colons.
     */
    private static Message message(String patient) throws Exception {
        String xml = "<ModalityWorklistItem><PatientName>Doe^Jane</PatientName>" + patient
                + "<PatientBirthDate>1960-12-24</PatientBirthDate><" + SPS + "><Modality>MR</Modality>"
                + "<ScheduledProcedureStepStartDate>2026-12-17</ScheduledProcedureStepStartDate>"
                + "<ScheduledProcedureStepStartTime>14:30:15</ScheduledProcedureStepStartTime></" + SPS
                + "></ModalityWorklistItem>";
        MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        // getMessage is called inside the try block, before the builder is closed.
        try (MessageDOMBuilder builder = store.getMessageBuilder(new QName("ModalityWorklistItem"), null,
                MessageDOMBuilder.class, false)) {
            builder.buildMessageContentFromDOMSource(
                    XMLHelper.getDocumentBuilder().parse(new InputSource(new StringReader(xml))));
            return builder.getMessage();
        }
    }

    private static StructuredNode root(Message message) throws Exception {
        return message.getContent(StructuredValue.class).getRoot();
    }

    /**
     * Renders a node tree as text for comparing messages by structure. A leaf with a string value
     * gives "name=value"; any other node gives its name followed by " [child]" for each child,
     * recursively. For example, a step holding only Modality MR renders as
     * "ScheduledProcedureStepSequence [Modality=MR]".
     */
    private static String text(StructuredNode node) {
        String value = node.getNodeValue(SimpleTypes.STRING, null);
        StringBuilder text = new StringBuilder(node.getName().getLocalPart());
        if (value != null)
            return text.append('=').append(value).toString();
        for (NodeIterator children = node.getChildren(); children.hasNext();)
            text.append(" [").append(text(children.next())).append(']');
        return text.toString();
    }

    @Test
    public void serializedItemReadsBackAndParsesToTheSameItem() throws Exception {
        DicomSerializerConfig config = new DicomSerializerConfig();
        config.setTransferSyntaxUID(UID.ExplicitVRBigEndian);
        config.setSpecificCharset("ISO_IR 100");
        DicomMessageSerializer serializer = new DicomMessageSerializer();
        // The serializer uses a type tree loaded from the same XSD the parser was configured with,
        // so both sides see identical element definitions.
        serializer.initForTest(config, DicomChannelTester.loadTypeTree(xsd));
        Message item = message("<PatientID>P7</PatientID>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serializeMessage(item, out, null);
        assertTrue("a DICOM data set is no text", serializer.isBinary());

        DicomObject read = new DicomInputStream(new ByteArrayInputStream(out.toByteArray())).readDicomObject();
        assertEquals("ISO_IR 100", read.getString(Tag.SpecificCharacterSet));
        // The type-2 element is present in the data set but holds no value.
        assertTrue(read.contains(Tag.AccessionNumber) && read.get(Tag.AccessionNumber).isEmpty());
        // Values come back in DICOM form: DA has its dashes removed and TM its colons, so
        // "14:30:15" reads as "143015".
        assertEquals("Doe^Jane|P7|19601224", read.getString(Tag.PatientName) + "|"
                + read.getString(Tag.PatientID) + "|" + read.getString(Tag.PatientBirthDate));
        DicomObject step = read.get(Tag.ScheduledProcedureStepSequence).getDicomObject();
        assertEquals("MR|20261217|143015", step.getString(Tag.Modality) + "|"
                + step.getString(Tag.ScheduledProcedureStepStartDate) + "|"
                + step.getString(Tag.ScheduledProcedureStepStartTime));

        // The parser reads the exact bytes the serializer wrote.
        Message parsed = parser.createMessageFromStream(new ByteArrayInputStream(out.toByteArray()), null, false);
        // the type-2 element written empty comes back as an empty element
        assertEquals(text(root(item)).replace(" [PatientName", " [AccessionNumber=] [PatientName"),
                text(root(parsed)));

        try {
            // message("") omits the type-1 PatientID, so serializing must fail with a
            // ConfigurationException whose message names that element.
            serializer.serializeMessage(message(""), new ByteArrayOutputStream(), null);
            fail("a required element is missing");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("PatientID"));
        }
    }

    @Test
    public void searchExpressionFromFindKeys() throws Exception {
        // The keys combine a trailing-wildcard name, a date range, an empty accession key, and a
        // step item with a date-time value and a multi-valued Modality.
        DicomObject keys = new BasicDicomObject();
        keys.putString(Tag.PatientName, VR.PN, "DOE*");
        keys.putString(Tag.PatientBirthDate, VR.DA, "19600101-19701231");
        keys.putNull(Tag.AccessionNumber, VR.SH);
        DicomObject step = new BasicDicomObject();
        step.putString(Tag.ScheduledProcedureStepStartDate, VR.DA, "20261217083000");
        step.putString(Tag.Modality, VR.CS, "MR\\CT");
        keys.putSequence(Tag.ScheduledProcedureStepSequence).addDicomObject(step);
        // In the expected expression the wildcard becomes a lowercase "starts with", and the range
        // becomes a two-sided comparison. The step's date-time is cut to its date part. Neither
        // the empty accession key nor the multi-valued Modality appears. String.valueOf keeps the
        // comparison working if the builder returns null.
        assertEquals("((PatientName starts with 'doe' AND '19600101' <= PatientBirthDate <= '19701231')"
                + " AND ScheduledProcedureStepStartDate = '20261217')",
                String.valueOf(DicomWorklist.buildSearchExpression(keys)));
    }

    @Test
    public void parserReadsTimeForms() throws Exception {
        // Each pair holds a TM input and its expected parsed time: "1430" gains zero seconds, the
        // colon form is kept, and from the multi-valued "0815\\0930" only the first value is used.
        String[][] cases = { { "1430", "14:30:00" }, { "14:30:15", "14:30:15" }, { "0815\\0930", "08:15:00" } };
        for (String[] c : cases) {
            DicomObject data = new BasicDicomObject();
            // Each data set has only PatientID and one step holding the start time; every other
            // element is absent.
            data.putString(Tag.PatientID, VR.LO, "P1");
            DicomObject step = new BasicDicomObject();
            step.putString(Tag.ScheduledProcedureStepStartTime, VR.TM, c[0]);
            data.putSequence(Tag.ScheduledProcedureStepSequence).addDicomObject(step);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeDataset writes the data set alone in implicit VR little endian.
            new DicomOutputStream(out).writeDataset(data, TransferSyntax.ImplicitVRLittleEndian);
            StructuredNode item = root(parser.createMessageFromStream(
                    new ByteArrayInputStream(out.toByteArray()), null, false));
            // Takes the first, and only, step item of the parsed message.
            StructuredNode parsedStep = item.selectChildren(new QName(SPS)).next();
            assertEquals(c[1], String.valueOf(parsedStep.getChildValue(
                    new QName("ScheduledProcedureStepStartTime"), SimpleTypes.TIME, null)));
        }
    }
}
