// Stand-in for the integration platform's API: the XML factories the platform hands out, the JDK's.
package emds.util;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

public final class OrchestraFactoryLoader {
    private OrchestraFactoryLoader() {
    }

    public static SAXParserFactory newSAXParserFactory() {
        return SAXParserFactory.newDefaultInstance();
    }

    public static XMLInputFactory newXMLInputFactory() {
        return XMLInputFactory.newDefaultFactory();
    }

    public static XMLOutputFactory newXMLOutputFactory() {
        return XMLOutputFactory.newDefaultFactory();
    }
}
