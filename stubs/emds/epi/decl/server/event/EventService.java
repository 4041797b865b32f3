// Stand-in for the integration platform's API: the event engine, registered as "EventEngine".
package emds.epi.decl.server.event;

public interface EventService {
    EventClient getEventClient();
}
