// Stand-in for the integration platform's API: an event a channel fires to start processes.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class FiredEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private QName name;
    private QualityOfService qos;
    private Reference<?> source;
    private VariableContainer eventProperties = new VariableContainer();

    public FiredEvent(QName name, QualityOfService qos, Reference<?> source) {
        this.name = name;
        this.qos = qos;
        this.source = source;
    }

    public VariableContainer getEventProperties() {
        return eventProperties;
    }

    @Override
    public String toString() {
        return "event " + name + " from " + source + " (" + qos + "): " + eventProperties;
    }
}
