// Stand-in for the integration platform's API: the configuration of a channel of a scenario.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;
import java.util.List;

public class Channel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String processScenarioID;
    private long id;
    private String name;

    public Channel(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Reference<Channel> getReference() {
        return new Reference<Channel>(Channel.class, id);
    }

    /** The channel's name within its scenario: "scenario id/channel name". */
    public String getQualifiedName() {
        return processScenarioID + "/" + name;
    }

    /** Adds the references to other scenario elements this configuration holds; a plain channel holds none. */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    }

    /** Copies this configuration into the target, which keeps its own scenario and id. */
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        target.name = name;
    }
}
