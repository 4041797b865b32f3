// Stand-in for the integration platform's persistence service: the process scenarios, kept in memory.
package emds.epi.impl.services;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryPersistenceService implements PersistenceService {
    private Map<String, ProcessScenario> scenarios = new ConcurrentHashMap<>();

    /** Stores the scenario under its id, replacing one stored before under the same id. */
    public void addScenario(ProcessScenario scenario) {
        scenarios.put(scenario.getId(), scenario);
    }

    public ProcessScenario getScenario(String scenarioId) throws ConfigurationException {
        ProcessScenario scenario = scenarios.get(scenarioId);
        if (scenario == null) {
            throw new ConfigurationException("no process scenario " + scenarioId);
        }
        return scenario;
    }

    public Collection<ProcessScenario> getScenarios() {
        return new ArrayList<>(scenarios.values());
    }

    public ProcessScenarioReader getProcessScenarioReader(String scenarioId) throws ConfigurationException {
        return getScenario(scenarioId);
    }
}
