// Stand-in for the integration platform's API: sends system events to the event engine.
package emds.epi.decl.server.event;

public interface EventClient {
    /** Publishes the event whatever the configured event filters say. */
    void publishEventEnforced(SystemEvent event);
}
