/*
 * Runs the inbound DICOM channel and its sweep job against the in-memory services. One test
 * deploys, starts, queries, restarts and stops a channel on real local ports, and the other runs
 * the sweep job directly on a worklist. Before each test, setUp initialises the service registry
 * from the sample configuration and keeps the timer and event services, whose recorded timings,
 * jobs and events the assertions read. The helpers find a free port, probe whether a port accepts
 * connections, build a server entry for a port and flatten an adapter state's details into a map.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.services.MemoryEventService;
import emds.epi.impl.services.MemoryLandscapeDirectory;
import emds.epi.impl.services.MemoryPersistenceService;
import emds.epi.impl.services.MemoryTimerService;
import emds.epi.impl.util.XMLHelper;
import emds.tools.dicom.FileTypeConstructor;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.FindSOPClassSCU;
import com.pixelmed.network.IdentifierHandler;

public class DicomChannelTest {
    private MemoryTimerService timers;
    private MemoryEventService events;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = new FileInputStream("samples/orchestra_configuration.test.xml")) {
            new ServiceRegistryImpl().initialize(in, true);
        }
        // The casts assume the sample configuration supplies the memory implementations; any other
        // implementation makes them throw ClassCastException.
        timers = (MemoryTimerService) ServiceRegistry.getServiceInstance("TimerService", MemoryTimerService.class);
        events = (MemoryEventService) ServiceRegistry.getServiceInstance("EventEngine", MemoryEventService.class);
    }

    /**
     * Binding port 0 lets the system choose a free port. The socket is closed before the number is
     * returned, so the port is free but not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A TCP connect with a two-second timeout; refusal, timeout or any other exception counts as
     * not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every entry built here has the same scenario, id, name and AE title, and only the port
     * differs. This is why updateEntry with a new port replaces the channel's one server entry.
     */
    private static DicomServerEntry entry(int port) {
        DicomServerEntry entry = new DicomServerEntry("S1", 2);
        entry.setName("server");
        entry.setAeTitle("WLSERVER");
        entry.setPort(port);
        return entry;
    }

    /**
     * If two detail infos share a name, the later one overwrites the earlier one in the map.
     */
    private static Map<String, Object> details(AdapterState state) {
        Map<String, Object> details = new HashMap<>();
        for (AdapterDetailInfo info : state.getDetailInfo()) {
            details.put(info.getName(), info.getValue());
        }
        return details;
    }

    @Test
    public void channelServesRestartsOnChangedEntryAndStops() throws Exception {
        File xsd = File.createTempFile("worklist", ".xsd");
        xsd.deleteOnExit();
        // Builds a one-element message type, PatientID with its DICOM tag and VR, and writes it as
        // a schema to the temporary file.
        FileTypeConstructor types = new FileTypeConstructor(false, false, "ModalityWorklistItem", null, "item");
        types.addSimpleElement("PatientID", "(0010,0020)", "2", "LO", "Patient ID", null);
        try (OutputStream out = new FileOutputStream(xsd)) {
            types.writeMessageType(out);
        }
        int port = freePort();
        ProcessScenario scenario = new ProcessScenario("S1");
        Reference<MessageType> typeRef = scenario.add(MessageType.class, 1, "item", new MessageType(xsd));
        Reference<DicomServerEntry> serverRef = scenario.add(DicomServerEntry.class, 2, "server", entry(port));
        ((MemoryPersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                MemoryPersistenceService.class)).addScenario(scenario);
        DicomInboundConfig config = new DicomInboundConfig("S1", 3);
        config.setName("wlserver");
        config.setDicomServerRef(serverRef);
        config.getSerializerConfig().setMsgTypeRef(typeRef);
        config.setSweepPeriod(new PeriodicallyTimer("sweep", 4, TimeUnit.HOUR, 6));
        config.setMaxItemAge(new Duration(1, TimeUnit.DAY));
        config.setDeleteAttribute("CHANGEDAT");

        // Deploying registers the sweep timing under the config's qualified name before any
        // channel instance exists.
        DicomInboundChannel.onDeploy(config);
        assertTrue(timers.getTimings().containsKey(config.getQualifiedName()));
        DicomInboundChannel channel = new DicomInboundChannel();
        channel.init(config);
        MemoryLandscapeDirectory landscape = (MemoryLandscapeDirectory) ServiceRegistry.getServiceInstance(
                "LandscapeDirectory", MemoryLandscapeDirectory.class);
        // The landscape entry is pointed at a port the busy socket holds, so start must throw
        // TechnicalException. The failed start must leave the adapter state at 0 with no sweep job
        // scheduled. If start did not throw, fail's AssertionError would not be caught here.
        try (ServerSocket busy = new ServerSocket(0)) {
            landscape.updateEntry(entry(busy.getLocalPort()));
            channel.start();
            fail("started on a busy port");
        } catch (TechnicalException e) {
            assertEquals(0, channel.getState().getAdapterState());
            assertTrue(timers.getJobIds().isEmpty());
        }
        landscape.updateEntry(entry(port));
        // With the free port restored, the start succeeds and schedules exactly one sweep job.
        channel.start();
        try {
            assertEquals(1, timers.getJobIds().size());
            AttributeList keys = new AttributeList();
            keys.putNewAttribute(TagFromName.PatientID);
            // Sends one C-FIND with an empty PatientID key. The worklist holds no items, so the
            // channel counts one query and returns zero items.
            new FindSOPClassSCU("127.0.0.1", port, "WLSERVER", "SCU", "1.2.840.10008.5.1.4.31", keys,
                    new IdentifierHandler(), 0);
            AdapterState state = channel.getState();
            assertEquals(1, state.getAdapterState());
            assertEquals(1, details(state).get("Queries received"));
            assertEquals(0, details(state).get("Returned items"));
            // The KPI manager for this config has recorded the query as one OK call;
            // resetAdapterState clears both the detail counters and the KPI start count.
            KpiChannelManager kpi = KpiChannelFactory.getOrInit(config);
            assertEquals(1, kpi.getOk());
            channel.resetAdapterState();
            assertEquals(0, details(channel.getState()).get("Queries received"));
            assertEquals(0, kpi.getStarted());

            int newPort = freePort();
            // Only the landscape entry changes, with no call to start. The running channel must
            // move to the new port and release the old one.
            landscape.updateEntry(entry(newPort));
            assertTrue(listening(newPort));
            assertFalse(listening(port));

            // After stop, nothing listens on the port, the state is 0, the details are empty and
            // the sweep job is gone.
            channel.stop();
            assertFalse(listening(newPort));
            assertEquals(0, channel.getState().getAdapterState());
            assertTrue(details(channel.getState()).isEmpty());
            assertTrue(timers.getJobIds().isEmpty());
        } finally {
            // Also stops the channel when an assertion fails, so no server socket stays open; on
            // the normal path this is a second stop.
            channel.stop();
        }
        // Undeploying removes the timing that onDeploy registered.
        DicomInboundChannel.onUnDeploy(config);
        assertFalse(timers.getTimings().containsKey(config.getQualifiedName()));
    }

    /**
     * Builds a worklist item for the given patient ID with one scheduled procedure step and adds
     * it through the message store's DOM builder. A null changed time adds the item without a
     * change time.
     */
    private static void addItem(QName worklist, String patientId, String changed) throws Exception {
        String xml = "<ModalityWorklistItem><PatientID>" + patientId + "</PatientID><ScheduledProcedureStepSequence>"
                + "<ScheduledStationAETitle>MOD1</ScheduledStationAETitle><ScheduledProcedureStepStartDate>2024-01-02"
                + "</ScheduledProcedureStepStartDate></ScheduledProcedureStepSequence></ModalityWorklistItem>";
        MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("ModalityWorklistItem"), null,
                MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(XMLHelper.getDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        DicomWorklist.addMessage(worklist, builder.getMessage(),
                changed == null ? null : SimpleTypes.getFactory().newXMLGregorianCalendar(changed));
        builder.close();
    }

    @Test
    public void sweepJobDeletesOldEntriesAndReportsOnlyDeletions() throws Exception {
        // OLD gets a change time far in the past and NEW gets none, so with a one-day age and the
        // CHANGEDAT attribute only OLD is old enough to delete.
        QName worklist = new QName("orch:dicom", "SweepList");
        addItem(worklist, "OLD", "2000-01-01T10:00:00");
        addItem(worklist, "NEW", null);
        SweepJob job = new SweepJob(worklist, "CHANGEDAT", new Duration(1, TimeUnit.DAY));
        // The job identifier depends on the maximum age, so two jobs on the same worklist and
        // attribute but with different ages are told apart.
        assertNotEquals(job.getIdentifier(), new SweepJob(worklist, "CHANGEDAT", null).getIdentifier());

        job.execute();
        MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        List<MessageListEntry> left = store.getMessageListFactory().getMessageList(true, worklist).searchAll(null);
        assertEquals(1, left.size());
        assertEquals("NEW", left.get(0).getProperties().get("PatientID"));
        // One system event reports the single deletion.
        assertEquals(1, events.getEvents().size());
        assertEquals("deleted 1 items from worklist SweepList", ((SystemEvent) events.getEvents().get(0)).getMessage());

        // The second run finds nothing to delete and raises no event, so the count stays at one.
        job.execute();
        assertEquals(1, events.getEvents().size());
    }
}
