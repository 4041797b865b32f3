// Stand-in for the integration platform's API: the store that builds messages and keeps message lists.
package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

public interface MessageStore {
    /** A builder (MessageConstructor or MessageDOMBuilder) of a new message whose root is rootName. */
    <T> T getMessageBuilder(QName rootName, Map<String, String> properties, Class<T> builderClass,
            boolean massData);

    MessageListFactory getMessageListFactory();
}
