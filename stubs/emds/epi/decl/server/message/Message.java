// Stand-in for the integration platform's API: a message, whose content is a tree of named nodes.
package emds.epi.decl.server.message;

public interface Message {
    String getMessageID();

    /** The content as the given view (StructuredValue), or null when the message offers no such view. */
    <T> T getContent(Class<T> view);
}
