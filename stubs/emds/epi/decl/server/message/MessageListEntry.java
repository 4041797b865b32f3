// Stand-in for the integration platform's API: an entry of a message list.
package emds.epi.decl.server.message;

import java.util.Map;

public interface MessageListEntry {
    Message getMessage();

    Map<String, String> getProperties();

    /** Removes the entry from its list. */
    void delete();
}
