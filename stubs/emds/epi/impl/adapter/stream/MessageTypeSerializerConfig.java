// Stand-in for the integration platform's API: a serializer configuration bound to a message type.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

public interface MessageTypeSerializerConfig {
    Reference<MessageType> getMsgTypeRef();

    boolean needsMessageType();
}
