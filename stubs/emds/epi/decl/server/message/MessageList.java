// Stand-in for the integration platform's API: a list of messages with string properties.
package emds.epi.decl.server.message;

import java.util.List;
import java.util.Map;

public interface MessageList {
    void add(Message message, Map<String, String> properties);

    void add(Message message);

    /** The entries that match, in insertion order; a null predicate matches every entry. */
    List<MessageListEntry> searchAll(SearchPredicate predicate);
}
