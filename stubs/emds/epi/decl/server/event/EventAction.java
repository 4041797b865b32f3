// Stand-in for the integration platform's API: what the platform should do on a system event.
package emds.epi.decl.server.event;

public enum EventAction {
    UNDEFINED
}
