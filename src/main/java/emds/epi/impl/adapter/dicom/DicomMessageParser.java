/*
 * Turns a DICOM byte stream into a platform message whose structure follows a configured message
 * type. configure must run first: it takes the message type reference from the parser
 * configuration, loads the scenario through the PersistenceService and resolves the type's root
 * element tree. createMessageFromStream then reuses that tree for each stream: it reads one whole
 * DicomObject with dcm4che and hands it to DicomDecoder, which fills a MessageConstructor obtained
 * from the MessageStore. resetState does nothing, and getState and inferEncoding return null.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class DicomMessageParser implements MessageDeSerializer {

    /**
     * Parser configuration
     */
    private DicomParserConfig config;

    /**
     * Type of the message to build from the parsed DICOM data
     */
    private Reference<MessageType> typeRef;

    /**
     * Reader for the scenario named in configure; the message type is loaded through it.
     */
    private ProcessScenarioReader processScenario;

    /**
     * Root of the target type's content tree, resolved once in configure and shared by every
     * parsed message.
     */
    private RootElementDef rootTypeTree;

    @Override
    public void configure(String scenarioId, MessageSerializationConfig deSerializerConfig)
            throws EpiBaseException {
        config = (DicomParserConfig) deSerializerConfig;
        typeRef = config.getMsgTypeRef();
        final PersistenceService persistenceService = (PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService",
                        PersistenceService.class);
        processScenario = persistenceService
                .getProcessScenarioReader(scenarioId);

        rootTypeTree = getRootElement();
    }

    /**
     * Requires processScenario and typeRef, so it is only called from configure after both are
     * assigned.
     */
    private RootElementDef getRootElement() throws EpiBaseException {
        final MessageType messageType = processScenario.load(typeRef);
        return messageType.getContentTree(processScenario);

    }

    @Override
    public Message createMessageFromStream(final InputStream extStream,
            final Map<String, String> props, final boolean optimizeForMassData)
            throws EpiBaseException {

        // create a message (for creating the message we need the root element
        // of the target type tree AND a message store builder)
        final MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance(
                "MessageStore",
                MessageStore.class);

        final QName rootName = rootTypeTree.getName();
        final MessageConstructor constructor = msgStore.getMessageBuilder(
                rootName, props,
                MessageConstructor.class, optimizeForMassData);
        // QName reports a missing namespace as an empty string rather than null, so comparing
        // against "" covers the no-namespace case.
        final String namespace = rootName.getNamespaceURI();

        // set the namespace context only if the root element has a namespace
        if (!namespace.equals("")) {
            final BasicNamespaceContext namespaces = new BasicNamespaceContext(
                    namespace);
            constructor.setNamespaceContext(namespaces);
        }

        try {

            // now parse the input stream
            // read the complete DICOM stream in
            final DicomInputStream dis = new DicomInputStream(extStream);
            final DicomObject dicomObject = dis.readDicomObject();
            // The decoder receives the dataset's own Specific Character Set so text values are
            // decoded with it.
            final DicomDecoder decoder = new DicomDecoder(dicomObject.getSpecificCharacterSet(), constructor);
            decoder.parseDicomObject(dicomObject, rootTypeTree);

            // The message is obtained before the finally block closes the constructor.
            return decoder.getMessage();
        } catch (IOException e) {
            // Read failures surface as a TechnicalException carrying the original IOException.
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.failed_to_read_dicom_stream"), e, true);
        } finally {
            // Runs on success and failure alike, so the constructor is closed after each call.
            ResourceHelper.close(constructor);
        }
    }

    @Override
    public void resetState() throws EpiBaseException {
    }

    @Override
    public List<AdapterDetailInfo> getState() throws EpiBaseException {
        return null;
    }

    @Override
    public String inferEncoding(final InputStream extStream) {
        return null;
    }
}
