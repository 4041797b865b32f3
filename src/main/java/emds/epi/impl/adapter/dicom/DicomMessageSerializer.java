/*
 * Turns a message's structured content into a DICOM dataset and writes it to an output stream in
 * the configured transfer syntax. configure must run before serializeMessage. It loads the message
 * type through the scenario reader from the PersistenceService and builds the content tree. It
 * then creates the DicomBuilder, whose byte order follows the transfer syntax. serializeMessage
 * takes the StructuredValue from the message, converts it with toDicom, writes it and closes the
 * value. initForTest skips the type lookup and builds from a given tree.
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
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.io.DicomOutputStream;

public class DicomMessageSerializer implements MessageSerializer {

	protected static Logger logger = Logger.getLogger("emds.runtime.serializer.dicom");

	final static String DEFAULT_FILE_ENDING = "dicom";

	private DicomSerializerConfig config;

	private Reference<MessageType> typeRef;

	private ProcessScenarioReader processScenario;

	private DicomBuilder dicomBuilder;

	public DicomMessageSerializer() {
	}

	@Override
	public void configure(final String scenarioId, final MessageSerializationConfig serializerConfig) throws EpiBaseException {
		// The cast throws ClassCastException if a different config class is passed in.
		this.config = (DicomSerializerConfig) serializerConfig;
		this.typeRef = config.getMsgTypeRef();

		// Read the message type description
		final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		// processScenario must be set before getRootElement, which loads the type reference
		// through it.
		this.processScenario = persistenceService.getProcessScenarioReader(scenarioId);

		final RootElementDef rootTypeTree = getRootElement();
		// The builder's byte order comes from the transfer syntax. With the default implicit VR
		// little endian UID, useBigEndian is false.
		final TransferSyntax transferSyntax = TransferSyntax.valueOf(config.getTransferSyntaxUID());
		final boolean useBigEndian = transferSyntax.bigEndian();
		this.dicomBuilder = new DicomBuilder(rootTypeTree, config.getSpecificCharset(), useBigEndian, config.isCheckDicomTypes());
	}

	/** Don't use the config/type reference but use the passed on root element tree directly */
	void initForTest(final DicomSerializerConfig serializerConfig, final RootElementDef rootTypeTree) {
		this.config = serializerConfig;
		final TransferSyntax transferSyntax = TransferSyntax.valueOf(config.getTransferSyntaxUID());
		final boolean useBigEndian = transferSyntax.bigEndian();
		this.dicomBuilder = new DicomBuilder(rootTypeTree, config.getSpecificCharset(), useBigEndian, true);
	}

	private RootElementDef getRootElement() throws EpiBaseException {
		// The loaded message type resolves its content tree against the same scenario reader.
		final MessageType messageType = processScenario.load(typeRef);
		return messageType.getContentTree(processScenario);
	}

	/**
	 * Creates a dicom object from the structured value.
	 */
	public DicomObject toDicom(final StructuredValue structValue) throws Exception {
		// Works only after configure or initForTest has created dicomBuilder.
		final StructuredNode rootNode = structValue.getRoot();
		return dicomBuilder.buildObject(rootNode);
	}

	@Override
	public void serializeMessage(final Message msgOut, final OutputStream out, final Map<String, Object> requestProperties) throws EpiBaseException {
		logger.config("Serializing worklist item " + msgOut.getMessageID());

		final StructuredValue structValue = msgOut.getContent(StructuredValue.class);
		// A message whose content cannot be provided as a StructuredValue is rejected before any
		// bytes are written.
		if (structValue == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_dicom_serialization"), false);
		}
		try {
			final DicomObject dicomObject = toDicom(structValue);

			// Wraps the caller's stream. This method flushes it but does not close it, so the
			// caller keeps ownership.
			final DicomOutputStream dos = new DicomOutputStream(out);
			dos.setExplicitSequenceLengthIfZero(false);
			// Uses the same UID that set the builder's byte order in configure, so the encoding
			// matches the built object.
			final TransferSyntax transferSyntax = TransferSyntax.valueOf(config.getTransferSyntaxUID());
			// writeDataset writes only the dataset, without a file preamble or meta header.
			dos.writeDataset(dicomObject, transferSyntax);
			dos.flush();
		} catch (final EpiBaseException e) {
			logger.log(Level.SEVERE, "Failed to serialize dicom object", e);
			throw e;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Failed to serialize dicom object", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, false);
		} finally {
			// Runs on success and on failure, so the structured value cannot be reused after
			// serialization.
			ResourceHelper.close(structValue);
		}
	}

	@Override
	public void serializeMessage(final Message msgOut, final OutputStream out, final Map<String, Object> requestProperties, final HeaderCallback header) throws EpiBaseException {
		// The header callback is ignored; output is the same as without it.
		serializeMessage(msgOut, out, requestProperties);
	}

	@Override
	public void setTargetIsCreatedNew(final boolean writeIt) {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		// Keeps no adapter state, so there is nothing to report.
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public String getContentType() {
		return "Application/dicom";
	}

	@Override
	public String getDefaultFileEnding() {
		// Default file ending for messages of this type
		return DEFAULT_FILE_ENDING;
	}

	@Override
	public String getCharsetName() {
		// No charset is reported, since the output is binary.
		return null;
	}

	@Override
	public boolean isBinary() {
		return true;
	}

}
