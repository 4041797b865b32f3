// Stand-in for the integration platform's API: the named message lists of a store.
package emds.epi.decl.server.message;

import javax.xml.namespace.QName;

public interface MessageListFactory {
    /** The list of that name, or null when there is none. */
    MessageList getMessageList(boolean persistent, QName name);

    MessageList createMessageList(boolean persistent, QName name);

    MessageList createAnonymousMessageList();
}
