// Stand-in for the integration platform's API: the common checks of validators.
package emds.epi.impl.validation;

import emds.epi.decl.validation.ValidationResult;

public class ValidationHelper {
    private ValidationHelper() {
    }

    /** Reports the message when the value is null or empty. */
    public static void checkNullString(Object element, String value, String message, ValidationResult result) {
        if (value == null || value.isEmpty()) {
            result.addError(message);
        }
    }

    /** Reports the message when the value is null. */
    public static void checkNullObject(Object element, Object value, String message, ValidationResult result) {
        if (value == null) {
            result.addError(message);
        }
    }

    /** Reports the message when the condition is false. */
    public static void checkBooleanVal(Object element, boolean condition, String message, ValidationResult result) {
        if (!condition) {
            result.addError(message);
        }
    }
}
