// Stand-in for the integration platform's API: receives header values a serializer may hand out.
package emds.epi.decl.server.communicationengine;

public interface HeaderCallback {
}
