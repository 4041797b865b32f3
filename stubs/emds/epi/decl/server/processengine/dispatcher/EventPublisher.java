// Stand-in for the integration platform's API: hands the events a channel fires to the processes.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

public interface EventPublisher {
    void publishEvent(FiredEvent event, ChannelQOSLevel qosLevel) throws EpiBaseException;
}
