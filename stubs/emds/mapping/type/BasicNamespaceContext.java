// Stand-in for the integration platform's API: the namespace context of a message, its default namespace.
package emds.mapping.type;

public class BasicNamespaceContext {
    private final String namespace;

    public BasicNamespaceContext(String namespace) {
        this.namespace = namespace;
    }
}
