/*
 * Validates a DICOM inbound channel by checking that the name, server reference, worklist name and
 * serializer message type are set. Each check passes its message and the shared result to
 * ValidationHelper. Null reference validation is declined for this channel type.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;

public class DicomInboundValidator implements ChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario,
			Channel channel, ValidationResult result) {

		DicomInboundConfig dicomInboundConfig = (DicomInboundConfig) channel;
		ValidationHelper.checkNullString(dicomInboundConfig, dicomInboundConfig.getName(),
				"Channel name not specified", result);

		ValidationHelper.checkNullObject(dicomInboundConfig, dicomInboundConfig.getDicomServerRef(),
				"no DICOM server address selected", result);

		ValidationHelper.checkNullString(dicomInboundConfig, dicomInboundConfig.getWorklistName(), 
				"Worklist name not specified", result);
		
		final DicomSerializerConfig serializerConfig = dicomInboundConfig.getSerializerConfig();
		// A missing serializer config is treated like a missing message type and reported by the
		// same check.
		final Reference<MessageType> messageTypeRef = serializerConfig == null ? null : serializerConfig.getMsgTypeRef();

		ValidationHelper.checkNullObject(dicomInboundConfig, messageTypeRef,
				"no Worklist type selected", result);
	
	}

	@Override
	public boolean needNullReferenceValidation(Channel element) {
		// Always false for this channel type; the server and type references are instead checked
		// above with their own messages.
		return false;
	}

}
