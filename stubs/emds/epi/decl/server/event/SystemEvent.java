// Stand-in for the integration platform's API: an event the platform records for its operators.
package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;

import java.io.Serializable;

public class SystemEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private EventType type;
    private EventSource source;
    private EventAction action;
    private String message;
    private String details;
    private Reference<?> element;

    public SystemEvent(EventType type, EventSource source, EventAction action, String message, String details,
            Reference<?> element) {
        this.type = type;
        this.source = source;
        this.action = action;
        this.message = message;
        this.details = details;
        this.element = element;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + " " + source + " " + action + ": " + message + (details == null ? "" : " (" + details + ")")
                + (element == null ? "" : " [" + element + "]");
    }
}
