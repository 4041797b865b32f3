// Stand-in for the integration platform's API: writes a message to an external stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface MessageSerializer {
    void configure(String scenarioId, MessageSerializationConfig serializerConfig) throws EpiBaseException;

    void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException;

    void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback header)
            throws EpiBaseException;

    void setTargetIsCreatedNew(boolean writeIt);

    List<AdapterDetailInfo> getState() throws EpiBaseException;

    void resetState() throws EpiBaseException;

    String getContentType();

    String getDefaultFileEnding();

    String getCharsetName();

    boolean isBinary();
}
