// Stand-in for the integration platform's API: collects the messages of a validation.
package emds.epi.decl.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    private List<String> messages = new ArrayList<>();

    public void addError(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
