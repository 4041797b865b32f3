// Stand-in for the integration platform's API: builds a message element by element.
package emds.epi.decl.server.message;

import emds.mapping.type.BasicNamespaceContext;

import java.util.Map;

import javax.xml.namespace.QName;

public interface MessageConstructor extends AutoCloseable {
    void setNamespaceContext(BasicNamespaceContext context);

    /** Opens an element that later ones nest in until closeElement; the stand-in keeps no attributes. */
    void createElement(QName name, Map<QName, String> attributes);

    /** Adds a leaf with the value (String, XMLGregorianCalendar or Base64Binary) in its lexical form. */
    void addSimpleElement(QName name, Object value);

    void closeElement();

    Message getMessage();

    void close();
}
