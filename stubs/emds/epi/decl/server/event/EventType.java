// Stand-in for the integration platform's API: the severity of a system event.
package emds.epi.decl.server.event;

public enum EventType {
    INFO
}
