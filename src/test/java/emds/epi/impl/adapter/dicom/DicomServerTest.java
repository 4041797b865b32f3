/*
 * Runs DicomInboundChannel as a worklist server on a free local port, with PixelMed's SCU classes
 * acting as the modality. The registry is initialised once per class. Each test fills a freshly
 * named worklist with the five sample items plus any extras, then starts the channel in one of two
 * ways: through initForTest/startTest, or through a full scenario configuration with init/start.
 * The production flag records which way was used, so that @After calls the matching stop method.
 * Queries go through FindSOPClassSCU, and answers are compared as sorted sets of patient names.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CFindRequestCommandMessage;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.FindSOPClassSCU;
import com.pixelmed.network.IdentifierHandler;
import com.pixelmed.network.VerificationSOPClassSCU;
import emds.epi.decl.modell.EnvironmentEntry;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.xml.namespace.QName;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The worklist server channel against PixelMed's SCU classes as the modality, on a free local port. */
public class DicomServerTest {
    /**
     * The DICOM Modality Worklist Information Model FIND SOP class UID. It is used both as the
     * C-FIND SOP class and as the abstract syntax of the presentation context.
     */
    private static final String MWL = "1.2.840.10008.5.1.4.31";
    /**
     * Called AE title, given both to the channel and to every SCU call.
     */
    private static final String AE = "WLSERVER";
    /**
     * The registry lives for the whole class, so this counter gives each test's worklist a
     * distinct name; without it, items filed by earlier tests would show up in later searches.
     */
    private static int lists;
    private DicomInboundChannel channel = new DicomInboundChannel();
    /**
     * Becomes true only once channel.start has run in the default-filter test; stop() uses it to
     * pick stop or stopTest.
     */
    private boolean production;

    @BeforeClass
    public static void services() throws Exception {
        // Runs the JVM headless so the tests need no display.
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = new FileInputStream("samples/orchestra_configuration.test.xml")) {
            new ServiceRegistryImpl().initialize(in, true);
        }
    }

    @After
    public void stop() throws Exception {
        if (production) {
            channel.stop();
        } else {
            channel.stopTest();
        }
    }

    private static String sample(int i) throws Exception {
        return Files.readString(new File("samples/MappedItem" + i + ".xml").toPath());
    }

    /** A fresh worklist holding the five sample items and any extra ones. */
    private static QName worklist(String... extra) throws Exception {
        // The counter is incremented after use, so names run Test0, Test1 and so on.
        QName name = new QName("orch:dicom", "Test" + lists++);
        // Extra items are filed first, followed by samples 0 to 4.
        List<String> items = new ArrayList<>(List.of(extra));
        for (int i = 0; i < 5; i++) {
            items.add(sample(i));
        }
        MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        for (String xml : items) {
            Document doc = XMLHelper.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // The builder is chosen by the document's root element name, so each sample is built
            // as its own item type.
            MessageDOMBuilder builder = (MessageDOMBuilder) store.getMessageBuilder(
                    new QName(doc.getDocumentElement().getTagName()), null, MessageDOMBuilder.class, false);
            builder.buildMessageContentFromDOMSource(doc);
            Message message = builder.getMessage();
            builder.close();
            // Each built message is filed into the named worklist.
            DicomWorklist.addMessage(name, message, null);
        }
        return name;
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed again before the
     * channel binds that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Started as DicomChannelTester starts it. */
    private int startTest(QName worklist) throws Exception {
        // The channel is set up with the called AE title, the worklist, the expanded item type
        // tree and the "ISO_IR 100" character set.
        channel.initForTest(AE, worklist, DicomChannelTester.loadTypeTree(
                new File("samples/ModalityWorklistItemExpanded.xsd")), "ISO_IR 100");
        int port = freePort();
        channel.startTest(port);
        return port;
    }

    /**
     * A null value leaves the attribute empty. In a C-FIND identifier, an empty attribute is a
     * return key that matches anything.
     */
    private static Attribute attr(Attribute a, String value) throws Exception {
        if (value != null) {
            a.addValue(value);
        }
        return a;
    }

    /** Keys: patient name and id, and a step sequence item with start date and station AE title. */
    private static AttributeList keys(String name, String date) throws Exception {
        AttributeList keys = new AttributeList();
        keys.put(attr(new PersonNameAttribute(TagFromName.PatientName), name));
        keys.put(new LongStringAttribute(TagFromName.PatientID));
        AttributeList step = new AttributeList();
        step.put(attr(new DateAttribute(TagFromName.ScheduledProcedureStepStartDate), date));
        step.put(attr(new com.pixelmed.dicom.ApplicationEntityAttribute(TagFromName.ScheduledStationAETitle), null));
        SequenceAttribute seq = new SequenceAttribute(new AttributeTag(0x0040, 0x0100));
        seq.addItem(step);
        keys.put(seq);
        return keys;
    }

    /**
     * Every identifier the server returns is collected in arrival order. The list is read as soon
     * as the constructor returns, so the test relies on the query having finished by then.
     */
    private static List<AttributeList> find(int port, String callingAE, AttributeList keys) throws Exception {
        List<AttributeList> found = new ArrayList<>();
        new FindSOPClassSCU("127.0.0.1", port, AE, callingAE, MWL, keys, new IdentifierHandler() {
            @Override
            public void doSomethingWithIdentifier(AttributeList item) {
                found.add(item);
            }
        });
        return found;
    }

    /**
     * A TreeSet makes the comparison independent of answer order and removes duplicates.
     */
    private static Set<String> names(List<AttributeList> items) {
        Set<String> names = new TreeSet<>();
        for (AttributeList item : items) {
            names.add(Attribute.getSingleStringValueOrNull(item, TagFromName.PatientName));
        }
        return names;
    }

    @Test
    public void answersEcho() throws Exception {
        int port = startTest(worklist());
        // The echo passes as long as the verification call throws nothing.
        new VerificationSOPClassSCU("127.0.0.1", port, AE, "MODALITY", false);
    }

    @Test
    public void findsMatchingItemsWithRequestedAttributesOnly() throws Exception {
        int port = startTest(worklist());
        List<AttributeList> found = find(port, "MODALITY", keys("Schm*", null));
        assertEquals(Set.of("Schmidt^Erika"), names(found));
        // Removing SpecificCharacterSet, which the server adds, leaves exactly the requested keys,
        // which shows that no unrequested attributes are returned.
        Set<AttributeTag> returned = new TreeSet<>(found.get(0).keySet());
        returned.remove(TagFromName.SpecificCharacterSet);
        assertEquals(new TreeSet<>(keys(null, null).keySet()), returned);
        // PatientID was an empty return key, yet it comes back filled from the matched item.
        assertEquals("P1002", Attribute.getSingleStringValueOrNull(found.get(0), TagFromName.PatientID));

        // A two-sided date range includes both end days; a leading "-" leaves the start open, so
        // the second query matches everything up to the end day.
        assertEquals(Set.of("Novak^Petr", "Rossi^Giulia"),
                names(find(port, "MODALITY", keys(null, "20300305-20300306"))));
        assertEquals(Set.of("Muster^Max", "Schmidt^Erika", "Novak^Petr"),
                names(find(port, "MODALITY", keys(null, "-20300305"))));
        // With no constraining keys, all five sample items match.
        assertEquals(5, find(port, "MODALITY", keys(null, null)).size());
        assertTrue(find(port, "MODALITY", keys("Nobody*", null)).isEmpty());
    }

    @Test
    public void defaultFiltersKeepTheCallingStationsItemsFromToday() throws Exception {
        // the first sample again for the same station, scheduled in the past
        String past = sample(0).replace("2030-03-04", "2001-01-01").replace("Muster^Max", "Past^Item");
        ProcessScenario scenario = new ProcessScenario("DicomServerTest");
        Reference<MessageType> type = scenario.add(MessageType.class, 1, "ModalityWorklistItem",
                new MessageType(new File("samples/ModalityWorklistItemExpanded.xsd")));
        // The entry's number 2 is the same number the scenario registers it under and the
        // configuration's Reference points to.
        DicomServerEntry entry = new DicomServerEntry("DicomServerTest", 2);
        entry.setPort(freePort());
        entry.setAeTitle(AE);
        scenario.add(EnvironmentEntry.class, 2, "server", entry);
        ((MemoryPersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                MemoryPersistenceService.class)).addScenario(scenario);
        DicomInboundConfig config = new DicomInboundConfig("DicomServerTest", 3);
        config.setName("worklistServer");
        config.setDicomServerRef(new Reference<>(DicomServerEntry.class, 2));
        // Only the local part is configured, so the channel looks the worklist up by that name.
        config.setWorklistName(worklist(past).getLocalPart());
        config.getSerializerConfig().setMsgTypeRef(type);
        config.setDefaultFilterCallingAETitle(true);
        config.setDefaultFilterProcedureStepsToday(true);
        channel.init(config);
        channel.start();
        // This is set only after start succeeded, so a failed start is cleaned up with stopTest.
        production = true;

        // When the CT01 query has no constraining keys, the default filters return only the first
        // sample's item: the past copy is left out, and so are the other samples.
        assertEquals(Set.of("Muster^Max"), names(find(entry.getPort(), "CT01", keys(null, null))));
        // Once a name key is given, the past copy for the same station is returned, so the date
        // default does not apply to this query.
        assertEquals(Set.of("Past^Item"), names(find(entry.getPort(), "CT01", keys("P*", null))));
    }

    @Test
    public void failingSearchEndsInProcessingFailure() throws Exception {
        // an item with an element its type does not know fails the whole search, not only itself
        String unknown = sample(0).replace("</ModalityWorklistItem>", "<Unknown>x</Unknown></ModalityWorklistItem>");
        int port = startTest(worklist(unknown));
        // A hand-built association lets the handler read the final response's status and error
        // comment directly.
        LinkedList<PresentationContext> contexts = new LinkedList<>();
        contexts.add(new PresentationContext((byte) 1, MWL, TransferSyntax.ImplicitVRLittleEndian));
        Association as = AssociationFactory.createNewAssociation("127.0.0.1", port, AE, "MODALITY", contexts, null, false);
        String[] comment = new String[1];
        CompositeResponseHandler handler = new CompositeResponseHandler() {
            @Override
            protected void evaluateStatusAndSetSuccess(AttributeList command) {
                // A missing Status reads as -1.
                status = Attribute.getSingleIntegerValueOrDefault(command, TagFromName.Status, -1);
                comment[0] = Attribute.getSingleStringValueOrNull(command, TagFromName.ErrorComment);
                // DICOM pending responses carry an FFxx status, so the handler waits through those
                // and stops at the first status of any other kind.
                setDone((status & 0xFF00) != 0xFF00);
            }
        };
        as.setReceivedDataHandler(handler);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The identifier is encoded in implicit VR little endian, matching the transfer syntax of
        // presentation context 1.
        keys(null, null).write(data, TransferSyntax.ImplicitVRLittleEndian, false, false);
        as.send((byte) 1, new CFindRequestCommandMessage(MWL).getBytes(), data.toByteArray());
        as.waitForPDataPDUsUntilHandlerReportsDone();
        as.release();
        // 0x0110 is the DICOM Processing Failure status. One unreadable item makes the whole
        // search end with it instead of returning the other items.
        assertEquals(0x0110, handler.getStatus());
        assertTrue(channel.getLastError().contains("Unknown"));
        // The error text the channel records is also sent to the modality as the ErrorComment.
        assertEquals(channel.getLastError(), comment[0]);
    }
}
