// Stand-in for the integration platform's API: an environment entry (an address) of a scenario.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.io.Serializable;
import java.util.List;

public class EnvironmentEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private String processScenarioID;
    private long id;
    private String name;
    private String entryTypeName;

    public EnvironmentEntry(String processScenarioID, long id) {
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

    public String getEntryTypeName() {
        return entryTypeName;
    }

    public void setEntryTypeName(String entryTypeName) {
        this.entryTypeName = entryTypeName;
    }

    /** Copies this entry into the target, which keeps its own scenario and id. */
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        target.name = name;
        target.entryTypeName = entryTypeName;
    }

    /** The address as the landscape view shows it; a plain entry has none. */
    public String getAddressInfo() {
        return null;
    }

    /** Adds the entry type's own properties to the list; a plain entry has none. */
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
    }

    /** Takes the entry type's own properties from the list; a plain entry has none. */
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
    }
}
