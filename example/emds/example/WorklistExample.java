/*
 * Runs the DICOM worklist plug-in outside a server in one of four modes picked by the first
 * argument: serve, edit, write or read. The constructor always runs first. It initialises the
 * service registry from the sample configuration and builds a scenario holding the sample message
 * type and the server entry. It wires both into the channel configuration by reference and
 * registers the scenario with the in-memory persistence service as its last step. Each mode then
 * works on the shared scenario, entry and config fields. The load method turns sample XML into
 * store messages for serve and write, and print dumps a parsed message tree for read.
 */
package emds.example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.impl.adapter.dicom.DicomEntryPanelDescriptor;
import emds.epi.impl.adapter.dicom.DicomInboundChannel;
import emds.epi.impl.adapter.dicom.DicomInboundChannelEditor;
import emds.epi.impl.adapter.dicom.DicomInboundConfig;
import emds.epi.impl.adapter.dicom.DicomInboundValidator;
import emds.epi.impl.adapter.dicom.DicomMessageParser;
import emds.epi.impl.adapter.dicom.DicomMessageSerializer;
import emds.epi.impl.adapter.dicom.DicomServerEntry;
import emds.epi.impl.adapter.dicom.DicomServerEntryValidator;
import emds.epi.impl.adapter.dicom.DicomWorklist;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.services.MemoryPersistenceService;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Does the platform's part for the DICOM worklist plug-in on the stand-in services: a scenario with
 * the sample message type and a server entry, a channel configuration, and the calls the platform
 * makes on them. The samples folder is the system property samples.dir (default "samples").
 */
public class WorklistExample {
    /**
     * One name serves as the scenario's name and as the scenario key given to the entry, the
     * config, the serializer and the parser, so keeping it in one constant keeps all of them the
     * same.
     */
    private static final String SCENARIO = "WorklistExample";
    /**
     * Resolved once when the class loads; the default "samples" is relative, so it is resolved
     * against the working directory.
     */
    private static final File SAMPLES = new File(System.getProperty("samples.dir", "samples"));

    private final ProcessScenario scenario = new ProcessScenario(SCENARIO);
    /**
     * The id 2 given here is also the id the constructor adds the entry under in the scenario.
     */
    private final DicomServerEntry entry = new DicomServerEntry(SCENARIO, 2);
    private final DicomInboundConfig config = new DicomInboundConfig(SCENARIO, 3);

    /**
     * Only the entry uses port and aeTitle; everything else is fixed. The registry must be
     * initialised before any getServiceInstance call, including the persistence lookup at the end
     * of this constructor.
     */
    private WorklistExample(int port, String aeTitle) throws Exception {
        try (InputStream in = new FileInputStream(new File(SAMPLES, "orchestra_configuration.test.xml"))) {
            new ServiceRegistryImpl().initialize(in, true);
        }
        MessageType type = new MessageType(new File(SAMPLES, "ModalityWorklistItemExpanded.xsd"));
        entry.setName("WorklistServer");
        entry.setAeTitle(aeTitle);
        entry.setPort(port);
        config.setName("WorklistChannel");
        config.setWorklistName(DicomWorklist.DEFAULT_DICOM_WORKLIST_NAME);
        // scenario.add returns the reference under which the type is stored, and the channel keeps
        // only that reference, not the type itself.
        config.getSerializerConfig().setMsgTypeRef(scenario.add(MessageType.class, 1, "ModalityWorklistItem", type));
        // The parser gets the same reference as the serializer, so read and write use one message
        // type.
        config.getParserConfig().setMsgTypeRef(config.getSerializerConfig().getMsgTypeRef());
        // The entry is added under its current name, so setName above has to run before this line.
        config.setDicomServerRef(scenario.add(DicomServerEntry.class, 2, entry.getName(), entry));
        // Timer id 4, firing every 6 hours.
        config.setSweepPeriod(new PeriodicallyTimer("WorklistSweep", 4, TimeUnit.HOUR, 6));
        // Together with the delete attribute below, the sweep removes items whose CHANGED_AT time
        // is more than two days old.
        config.setMaxItemAge(new Duration(2, TimeUnit.DAY));
        config.setDeleteAttribute(DicomWorklist.CHANGED_AT);
        ((MemoryPersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                MemoryPersistenceService.class)).addScenario(scenario);
    }

    /** A work item file as a message of the message store, the way the tester loads it. */
    private static Message load(File file) throws Exception {
        // The root element's tag name becomes the QName the store builder is asked for, so the
        // file's root element decides which kind of message is built.
        Document document = XMLHelper.getDocumentBuilder().parse(file);
        MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageDOMBuilder builder = store.getMessageBuilder(new QName(document.getDocumentElement().getTagName()), null,
                MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(document);
        Message message = builder.getMessage();
        // The message is taken from the builder before it is closed.
        builder.close();
        return message;
    }

    /**
     * Prints a node and its subtree as indented XML, two more spaces per level. A node with a
     * string value is printed as one leaf line and its children are not visited. The ampersand is
     * replaced before the angle bracket so that the "&lt;" it produces is not escaped again; for
     * example, the value A<B&C becomes A&lt;B&amp;C.
     */
    private static void print(StructuredNode node, String indent) {
        String name = node.getName().getLocalPart();
        String text = node.getNodeValue(SimpleTypes.STRING, null);
        if (text != null) {
            System.out.println(indent + "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">");
            return;
        }
        System.out.println(indent + "<" + name + ">");
        for (NodeIterator children = node.getChildren(); children.hasNext();) {
            print(children.next(), indent + "  ");
        }
        System.out.println(indent + "</" + name + ">");
    }

    /**
     * Writes the channel settings and the entry's address on two lines; edit calls it after a
     * dialog is confirmed.
     */
    private void printConfig() {
        System.out.println("channel " + config.getName() + ": server " + config.getDicomServerRef() + ", worklist "
                + config.getWorklistName() + ", type " + config.getSerializerConfig().getMsgTypeRef()
                + ", check DICOM types " + config.getSerializerConfig().isCheckDicomTypes()
                + ", default filters: calling AE title " + config.isDefaultFilterCallingAETitle() + ", today "
                + config.isDefaultFilterProcedureStepsToday() + ", sweep " + config.getSweepPeriod() + ", delete by "
                + config.getDeleteAttribute() + " older than " + config.getMaxItemAge());
        System.out.println("server entry " + entry.getName() + ": " + entry.getAddressInfo());
    }

    /**
     * Validation findings are only printed and do not stop start-up. The order follows the
     * platform's lifecycle: onDeploy, then init and start on a new channel, then five sample items
     * MappedItem0 to MappedItem4 are put into the worklist. The method never returns, because the
     * loop prints the state every 30 seconds until the process is stopped.
     */
    private void serve() throws Exception {
        ValidationResult findings = new ValidationResult();
        new DicomInboundValidator().validateChannel(scenario, config, findings);
        new DicomServerEntryValidator().validateEnvironmentEntry(entry, findings);
        System.out.println("validation findings: " + findings.getMessages());
        DicomInboundChannel.onDeploy(config);
        DicomInboundChannel channel = new DicomInboundChannel();
        channel.setName(new QName(config.getName()));
        channel.init(config);
        channel.start();
        // The worklist is addressed by the DICOM namespace and the configured name, the same pair
        // the channel was configured with.
        QName worklist = new QName(DicomWorklist.DICOM_NS, config.getWorklistName());
        for (int i = 0; i < 5; i++) {
            DicomWorklist.addOrReplaceMessage(worklist, load(new File(SAMPLES, "MappedItem" + i + ".xml")), null, null);
        }
        // On Ctrl-C the hook stops the channel and then undeploys, which reverses the start-up
        // order. Only EpiBaseException is caught and printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                channel.stop();
                DicomInboundChannel.onUnDeploy(config);
                System.out.println("stopped, " + channel.getState());
            } catch (EpiBaseException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("serving " + entry.getAddressInfo() + ", Ctrl-C stops");
        while (true) {
            System.out.println(channel.getState());
            Thread.sleep(30000);
        }
    }

    /**
     * The channel dialog and the entry dialog are shown one after the other on the shared config
     * and entry. The configuration is printed if either dialog returns true.
     */
    private void edit() throws Exception {
        boolean channelOk = FormChannelEditor.showDialog(null, new DicomInboundChannelEditor(), scenario, config, false);
        boolean entryOk = EntryPanelDescriptor.showDialog(null, new DicomEntryPanelDescriptor(), entry, scenario);
        if (channelOk || entryOk) {
            printConfig();
        }
    }

    /**
     * The serializer is configured with the scenario key and the serializer config, which carries
     * the message type reference. It writes the loaded item to the output file with an empty
     * property map.
     */
    private void write(File item, File out) throws Exception {
        DicomMessageSerializer serializer = new DicomMessageSerializer();
        serializer.configure(SCENARIO, config.getSerializerConfig());
        try (OutputStream stream = new FileOutputStream(out)) {
            serializer.serializeMessage(load(item), stream, new HashMap<>());
        }
    }

    /**
     * The parser uses the parser config, which shares the type reference with the serializer. The
     * parsed message content is read as a StructuredValue and printed from its root.
     */
    private void read(File in) throws Exception {
        DicomMessageParser parser = new DicomMessageParser();
        parser.configure(SCENARIO, config.getParserConfig());
        try (InputStream stream = new FileInputStream(in)) {
            Message message = parser.createMessageFromStream(stream, new HashMap<>(), false);
            print(message.getContent(StructuredValue.class).getRoot(), "");
        }
    }

    /**
     * Only serve takes the port and AE title from the arguments, defaulting to 11112 and WORKLIST;
     * a non-numeric port makes Integer.parseInt throw. The write and read modes need exactly three
     * and two arguments, and any other input prints the usage line.
     */
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        if (mode.equals("serve")) {
            new WorklistExample(args.length > 1 ? Integer.parseInt(args[1]) : 11112,
                    args.length > 2 ? args[2] : "WORKLIST").serve();
        } else if (mode.equals("edit")) {
            new WorklistExample(11112, "WORKLIST").edit();
            // Ends the JVM explicitly once the dialogs have returned, instead of waiting for other
            // threads to finish.
            System.exit(0);
        } else if (mode.equals("write") && args.length == 3) {
            new WorklistExample(11112, "WORKLIST").write(new File(args[1]), new File(args[2]));
        } else if (mode.equals("read") && args.length == 2) {
            new WorklistExample(11112, "WORKLIST").read(new File(args[1]));
        } else {
            System.out.println("usage: WorklistExample serve [port] [aeTitle] | edit | write <item.xml> <out.dcm> | read <in.dcm>");
        }
    }
}
