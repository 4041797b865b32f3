// Stand-in for the integration platform's message store: messages and message lists in memory.
package emds.epi.impl.message;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.SearchPredicate;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BasicNamespaceContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Lists are kept by name alone: in memory, a persistent list is no different from another. */
public class MemoryMessageStore implements MessageStore, MessageListFactory {
    private final Map<QName, MessageList> lists = new ConcurrentHashMap<>();

    public MemoryMessageStore() {
    }

    public <T> T getMessageBuilder(QName rootName, Map<String, String> properties, Class<T> builderClass,
            boolean massData) {
        return builderClass.cast(new Builder(rootName));
    }

    public MessageListFactory getMessageListFactory() {
        return this;
    }

    public MessageList getMessageList(boolean persistent, QName name) {
        return lists.get(name);
    }

    /** The list of that name, made when there is none. */
    public MessageList createMessageList(boolean persistent, QName name) {
        return lists.computeIfAbsent(name, n -> new MemoryList());
    }

    public MessageList createAnonymousMessageList() {
        return new MemoryList();
    }

    private static class MemoryMessage implements Message {
        private final String id = UUID.randomUUID().toString();
        private final StructuredNode root;

        MemoryMessage(StructuredNode root) {
            this.root = root;
        }

        public String getMessageID() {
            return id;
        }

        public <T> T getContent(Class<T> view) {
            return view == StructuredValue.class ? view.cast(new StructuredValue(root)) : null;
        }
    }

    private static class MemoryList implements MessageList {
        private final List<Entry> entries = new ArrayList<>();

        public void add(Message message, Map<String, String> properties) {
            synchronized (entries) {
                entries.add(new Entry(this, message, new HashMap<>(properties)));
            }
        }

        public void add(Message message) {
            add(message, Map.of());
        }

        public List<MessageListEntry> searchAll(SearchPredicate predicate) {
            List<MessageListEntry> found = new ArrayList<>();
            synchronized (entries) {
                for (Entry entry : entries) {
                    if (predicate == null || predicate.matches(entry.properties)) {
                        found.add(entry);
                    }
                }
            }
            return found;
        }
    }

    private static class Entry implements MessageListEntry {
        private final MemoryList list;
        private final Message message;
        private final Map<String, String> properties;

        Entry(MemoryList list, Message message, Map<String, String> properties) {
            this.list = list;
            this.message = message;
            this.properties = properties;
        }

        public Message getMessage() {
            return message;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public void delete() {
            synchronized (list.entries) {
                list.entries.remove(this);
            }
        }
    }

    /** Builds the tree under a root node of the given name; open elements are kept on a stack. */
    private static class Builder implements MessageConstructor, MessageDOMBuilder {
        private final StructuredNode root;
        private final Deque<StructuredNode> open = new ArrayDeque<>();

        Builder(QName rootName) {
            root = new StructuredNode(rootName, null);
            open.push(root);
        }

        /** Names carry their namespaces already, so the context adds nothing in memory. */
        public void setNamespaceContext(BasicNamespaceContext context) {
        }

        public void createElement(QName name, Map<QName, String> attributes) {
            StructuredNode node = new StructuredNode(name, null);
            open.peek().addChild(node);
            open.push(node);
        }

        public void addSimpleElement(QName name, Object value) {
            open.peek().addChild(new StructuredNode(name, value.toString()));
        }

        public void closeElement() {
            open.pop();
        }

        public void buildMessageContentFromDOMSource(Document document) {
            addChildren(root, document.getDocumentElement());
        }

        /** An element with child elements becomes a node with children, any other a text node. */
        private static void addChildren(StructuredNode parent, Element element) {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element child = (Element) n;
                    String ns = child.getNamespaceURI();
                    QName name = new QName(ns == null ? "" : ns,
                            child.getLocalName() == null ? child.getNodeName() : child.getLocalName());
                    boolean leaf = child.getElementsByTagName("*").getLength() == 0;
                    StructuredNode node = new StructuredNode(name, leaf ? child.getTextContent() : null);
                    parent.addChild(node);
                    if (!leaf) {
                        addChildren(node, child);
                    }
                }
            }
        }

        public Message getMessage() {
            return new MemoryMessage(root);
        }

        /** Nothing to release in memory. */
        public void close() {
        }
    }
}
