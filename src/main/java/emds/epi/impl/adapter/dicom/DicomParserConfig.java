/*
 * Holds the parser-side settings for DICOM messages, which are only a reference to the message
 * type. That reference is reported to the scenario through getReferenceElements. needsMessageType
 * always returns true, so a type must be configured.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class DicomParserConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

	private static final long serialVersionUID = 1L;

	private Reference<MessageType> msgTypeRef;

	public DicomParserConfig() {
	}

	@Override
	public DicomParserConfig clone() {
		return (DicomParserConfig) super.clone();
	}

	@Override
	public void getReferenceElements(final ProcessScenarioReader scenario, final List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		// An unset reference adds nothing beyond what the superclass contributes.
		if (msgTypeRef != null) {
			referenceList.add(msgTypeRef);
		}
	}

	@Override
	public Reference<MessageType> getMsgTypeRef() {
		return msgTypeRef;
	}

	public void setMsgTypeRef(final Reference<MessageType> msgTypeRef) {
		this.msgTypeRef = msgTypeRef;
	}

	@Override
	public boolean needsMessageType() {
		return true;
	}
}
