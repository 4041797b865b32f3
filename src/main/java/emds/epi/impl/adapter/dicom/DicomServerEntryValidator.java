/*
 * Checks a DICOM server entry and records problems in the result. The name and AE title must be
 * set and the port must be greater than zero.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;

public class DicomServerEntryValidator implements EnvironmentEntryValidator {

	@Override
	public void validateEnvironmentEntry(final EnvironmentEntry element, final ValidationResult result) {
		final DicomServerEntry entry = (DicomServerEntry) element;
		ValidationHelper.checkNullString(element, entry.getName(), "Name attribute not set", result);
		ValidationHelper.checkNullString(element, entry.getAeTitle(), "Application Entity Title not set", result);
		// A port of zero or below fails, which includes the int default 0 when none was ever set.
		ValidationHelper.checkBooleanVal(element, entry.getPort() > 0, "Port attribute not properly set", result);
	}

}
