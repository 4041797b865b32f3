/*
 * Stores a DicomParserConfig as raw bytes and reads it back. The format is one version byte
 * followed by the message-type reference, and both methods must keep this order.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DicomParserConfigSerialization implements MessageParseConfigHandler {

	/** Defines the data version of the raw data supported by this class. */
	final static int VERSION = 0;

	public void writeToExternal(final MessageSerializationConfig original, final OutputStream out) throws IOException {
		final DicomParserConfig config = (DicomParserConfig) original;
		// OutputStream.write(int) writes the low eight bits, so VERSION 0 becomes a single zero
		// byte.
		out.write(VERSION);
		StreamHelper.writeReference(out, config.getMsgTypeRef());
	}

	public void readFromExternal(final MessageSerializationConfig original, final InputStream in) throws IOException {
		final DicomParserConfig config = (DicomParserConfig) original;
		// Skip the data version
		in.read();
		config.setMsgTypeRef(StreamHelper.readReference(in, MessageType.class));
	}

}
