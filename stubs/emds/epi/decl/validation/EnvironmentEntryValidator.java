// Stand-in for the integration platform's API: checks an environment entry.
package emds.epi.decl.validation;

import emds.epi.decl.modell.EnvironmentEntry;

public interface EnvironmentEntryValidator {
    void validateEnvironmentEntry(EnvironmentEntry element, ValidationResult result);
}
