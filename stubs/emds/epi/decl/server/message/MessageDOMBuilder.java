// Stand-in for the integration platform's API: builds a message from a DOM document.
package emds.epi.decl.server.message;

import org.w3c.dom.Document;

public interface MessageDOMBuilder extends AutoCloseable {
    /** The children of the document element become the children of the message root. */
    void buildMessageContentFromDOMSource(Document document);

    Message getMessage();

    void close();
}
