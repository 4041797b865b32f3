// Stand-in for the integration platform's API: a named node of a message tree, with a text value
// (in its XML Schema lexical form) or child nodes.
package emds.mapping.data;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class StructuredNode {
    private final QName name;
    private final String text;
    private final List<StructuredNode> children = new ArrayList<>();

    /** A null text marks a node with children. */
    public StructuredNode(QName name, String text) {
        this.name = name;
        this.text = text;
    }

    public void addChild(StructuredNode child) {
        children.add(child);
    }

    public QName getName() {
        return name;
    }

    public NodeIterator getChildren() {
        return new NodeIterator(children.iterator());
    }

    public NodeIterator selectChildren(QName childName) {
        return new NodeIterator(children.stream().filter(c -> c.name.equals(childName)).iterator());
    }

    /** The value of the first child of that name, or defaultValue when there is none. */
    public <T> T getChildValue(QName childName, SimpleType<T> type, T defaultValue) {
        for (StructuredNode child : children) {
            if (child.name.equals(childName)) {
                return child.getNodeValue(type, defaultValue);
            }
        }
        return defaultValue;
    }

    /** The text read as the type; defaultValue when there is none (empty text too, but for strings). */
    public <T> T getNodeValue(SimpleType<T> type, T defaultValue) {
        if (text == null || text.isEmpty() && type != SimpleTypes.STRING) {
            return defaultValue;
        }
        return type.parse(text);
    }
}
