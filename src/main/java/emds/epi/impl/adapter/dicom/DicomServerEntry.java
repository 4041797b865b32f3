/*
 * Describes a DICOM server endpoint by its Application Entity title and listener port. It exposes
 * both as landscape properties, reads them back by name and copies them to another entry. It also
 * formats them as an address string.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;

/**
 * Defines the environment entry of an adapter using a DICOM server.
 */
public class DicomServerEntry extends EnvironmentEntry {

	/**
	 * These names are the keys both intAddProperties and intSetProperties use.
	 */
	private static final String PROPERTY_PORT = "Port";
	private static final String PROPERTY_AE_TITLE = "AETitle";

	private int port;
	private String aeTitle;

	public DicomServerEntry(final String processSenarioID, final long ID) {
		super(processSenarioID, ID);
	}

	@Override
	public void copyState(final EnvironmentEntry target) throws EpiBaseException {
		super.copyState(target);
		// The target must itself be a DicomServerEntry, or the cast throws.
		final DicomServerEntry dicomEntry = (DicomServerEntry) target;
		dicomEntry.port = port;
		dicomEntry.aeTitle = aeTitle;
	}

	@Override
	public String getAddressInfo() {
		// Examples: no title and port 104 gives "104". No title and port 0 gives null. Title
		// "STORE" and port 104 gives "STORE:104". A title with port 0 still gives "STORE:0",
		// because the check there is >= 0.
		if (aeTitle == null) {
			return port < 1 ? null :Integer.toString(port);
		}
		final StringBuilder b = new StringBuilder();
		b.append(aeTitle);
		if (port >= 0) {
			b.append(':').append(port);
		}
		return b.toString();
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public String getAeTitle() {
		return aeTitle;
	}

	public String setAeTitle(String aeTitle) {
		// Trims, then keeps at most 16 characters, so a 20-character title keeps its first 16. A
		// null argument throws NullPointerException. The stored value is returned.
		aeTitle = aeTitle.trim();
		// AE titles are limited to 16 characters
		if (aeTitle.length() > 16) {
			aeTitle = aeTitle.substring(0, 16);
		}
		this.aeTitle = aeTitle;
		return aeTitle;
	}

	@Override
	public void intAddProperties(final List<LandscapeEntryValue> props) throws EpiBaseException {
		// The numbers 0 and 1 give the order of the two properties.
		props.add(new LandscapeEntryValue(PROPERTY_AE_TITLE, aeTitle, "Application Entity title", 0, false));
		props.add(new LandscapeEntryValue(PROPERTY_PORT, Integer.toString(port), "Listener port", 1, false));
	}

	@Override
	public void intSetProperties(final List<LandscapeEntryValue> properties, final int mode) throws EpiBaseException {
		for (final LandscapeEntryValue entry : properties) {
			if (entry.getName().equals(PROPERTY_AE_TITLE)) {
				// Assigned directly, without the trimming and 16-character limit that setAeTitle
				// applies.
				aeTitle = entry.getValue();
			} else if (entry.getName().equals(PROPERTY_PORT)) {
				// A non-numeric value throws NumberFormatException. Properties with other names
				// are ignored.
				port = Integer.parseInt(entry.getValue());
			}
		}
	}
}
