/*
 * Contract for writing an XML message as nested element, attribute and content calls, as
 * FileMessageConstructor does.
 */
package emds.tools.dicom;

import java.io.IOException;

public interface MessageConstructor {
    void createElement(String name) throws Exception;
    void setAttribute(String name, String value) throws Exception;
    void closeElement() throws IOException;
    void addContent(String value) throws IOException;
    void writeNewline() throws IOException;
    void close() throws IOException;
}
