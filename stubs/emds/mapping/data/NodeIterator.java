// Stand-in for the integration platform's API: a closable iteration over message nodes.
package emds.mapping.data;

import java.util.Iterator;

public class NodeIterator implements Iterator<StructuredNode>, AutoCloseable {
    private final Iterator<StructuredNode> nodes;

    NodeIterator(Iterator<StructuredNode> nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return nodes.hasNext();
    }

    public StructuredNode next() {
        return nodes.next();
    }

    /** Nothing to release in memory. */
    public void close() {
    }
}
