// Stand-in for the integration platform's API: the kind of element a system event comes from.
package emds.epi.decl.server.event;

public enum EventSource {
    CHANNEL_INSTANCE
}
