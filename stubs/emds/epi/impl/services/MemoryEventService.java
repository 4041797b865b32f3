// Stand-in for the integration platform's event engine: logs the system events and the events
// channels fire, and keeps them in memory for the status view.
package emds.epi.impl.services;

import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MemoryEventService implements EventService, EventClient, EventPublisher {
    private static final Logger LOG = Logger.getLogger("emds.runtime.events");
    private List<Object> events = new ArrayList<>();

    public EventClient getEventClient() {
        return this;
    }

    public void publishEventEnforced(SystemEvent event) {
        record(event);
    }

    public void publishEvent(FiredEvent event, ChannelQOSLevel qosLevel) {
        record(event);
    }

    private synchronized void record(Object event) {
        LOG.info(event.toString());
        events.add(event);
    }

    /** The recorded SystemEvent and FiredEvent objects, oldest first. */
    public synchronized List<Object> getEvents() {
        return new ArrayList<>(events);
    }
}
