// Stand-in for the integration platform's API: the stored process scenarios, registered as "PersistenceService".
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface PersistenceService {
    /** The scenario with the given id; a ConfigurationException when there is none. */
    ProcessScenarioReader getProcessScenarioReader(String scenarioId) throws EpiBaseException;
}
