/*
 * Holds the serializer-side DICOM settings that DicomMessageSerializer.configure reads. These are
 * the message type reference, whether DICOM types are checked, the transfer syntax UID and an
 * optional character set. The type reference is reported to the scenario through
 * getReferenceElements, and needsMessageType always returns true.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

import org.dcm4che2.data.TransferSyntax;

public class DicomSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

	private static final long serialVersionUID = 1L;

	private Reference<MessageType> msgTypeRef;
	/**
	 * Passed to DicomBuilder as its type-check flag; defaults to true.
	 */
	private boolean checkDicomTypes = true;
	/**
	 * Defaults to implicit VR little endian. The UID must be one TransferSyntax.valueOf accepts,
	 * because it also decides byte order.
	 */
	private String transferSyntaxUID = TransferSyntax.ImplicitVRLittleEndian.uid();
	/**
	 * Null unless set. It is passed unchanged to DicomBuilder.
	 */
	private String specificCharset;

	public DicomSerializerConfig() {
	}

	@Override
	public DicomSerializerConfig clone() {
		return (DicomSerializerConfig) super.clone();
	}

	@Override
	public void getReferenceElements(final ProcessScenarioReader scenario, final List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		// A null reference is skipped, so an unconfigured type adds no entry.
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

	public String getTransferSyntaxUID() {
		return transferSyntaxUID;
	}

	public void setTransferSyntaxUID(final String transferSyntaxUID) {
		this.transferSyntaxUID = transferSyntaxUID;
	}

	public String getSpecificCharset() {
		return specificCharset;
	}

	public void setSpecificCharset(final String specificCharset) {
		this.specificCharset = specificCharset;
	}

	public boolean isCheckDicomTypes() {
		return checkDicomTypes;
	}

	public void setCheckDicomTypes(final boolean checkDicomTypes) {
		this.checkDicomTypes = checkDicomTypes;
	}

	@Override
	public boolean needsMessageType() {
		return true;
	}
}
