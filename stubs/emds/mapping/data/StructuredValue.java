// Stand-in for the integration platform's API: a closable view of a message's tree.
package emds.mapping.data;

public class StructuredValue implements AutoCloseable {
    private final StructuredNode root;

    public StructuredValue(StructuredNode root) {
        this.root = root;
    }

    public StructuredNode getRoot() {
        return root;
    }

    /** Nothing to release in memory. */
    public void close() {
    }
}
