// Stand-in for the integration platform's API: a channel that receives requests from outside.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

public interface InboundChannel {
    void setName(QName channelName);

    QName getName();

    void init(Channel channelConfig) throws EpiBaseException;

    void start() throws EpiBaseException;

    void stop() throws EpiBaseException;

    void reConfigure(Channel config) throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();

    void assignEventPublisher(EventPublisher publisher);

    void setRequiredQOS(ChannelQOSLevel qosLevel);

    void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject);
}
