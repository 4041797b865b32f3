// Stand-in for the integration platform's API: builds a message from an external stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface MessageDeSerializer {
    void configure(String scenarioId, MessageSerializationConfig deSerializerConfig) throws EpiBaseException;

    Message createMessageFromStream(InputStream extStream, Map<String, String> props, boolean optimizeForMassData)
            throws EpiBaseException;

    void resetState() throws EpiBaseException;

    List<AdapterDetailInfo> getState() throws EpiBaseException;

    String inferEncoding(InputStream extStream);
}
