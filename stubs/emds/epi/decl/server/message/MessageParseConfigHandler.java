// Stand-in for the integration platform's API: writes and reads a parser configuration.
package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MessageParseConfigHandler {
    void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException;

    void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException;
}
