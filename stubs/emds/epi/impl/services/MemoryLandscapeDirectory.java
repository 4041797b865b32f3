// Stand-in for the integration platform's landscape directory: finds the environment entries in the
// scenarios of the "PersistenceService" and tells the listeners of a scenario when one is changed.
package emds.epi.impl.services;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryLandscapeDirectory implements LandscapeDirectory {
    private Map<String, List<LandscapeChangeListener>> listeners = new ConcurrentHashMap<>();

    private static MemoryPersistenceService persistence() {
        return (MemoryPersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                MemoryPersistenceService.class);
    }

    /** The first scenario's environment entry with the reference's id. */
    public <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> entryRef,
            Class<T> type) throws EpiBaseException {
        if (entryRef != null) {
            for (ProcessScenario scenario : persistence().getScenarios()) {
                for (ScenarioElementInfo<EnvironmentEntry> info : scenario.getElementInfos(EnvironmentEntry.class)) {
                    if (info.getReference().getId() == entryRef.getId()) {
                        EnvironmentEntry entry = scenario.load(info.getReference());
                        ConnectionFactory factory = () -> entry;
                        return type.cast(factory);
                    }
                }
            }
        }
        throw new ConfigurationException("no environment entry " + entryRef);
    }

    public void registerChangeListener(String scenarioId, LandscapeChangeListener listener) {
        listeners.computeIfAbsent(scenarioId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeChangeListener(String scenarioId, LandscapeChangeListener listener) {
        List<LandscapeChangeListener> list = listeners.get(scenarioId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Stores the changed entry in its scenario under its id, then calls onEnvironmentEntryChanged on
     * each listener of that scenario that finds the entry's reference interesting.
     */
    public void updateEntry(EnvironmentEntry entry) throws EpiBaseException {
        persistence().getScenario(entry.getProcessScenarioID())
                .add(EnvironmentEntry.class, entry.getId(), entry.getName(), entry);
        Reference<EnvironmentEntry> ref = new Reference<>(EnvironmentEntry.class, entry.getId());
        for (LandscapeChangeListener listener : listeners.getOrDefault(entry.getProcessScenarioID(), List.of())) {
            if (listener.isInteresting(ref)) {
                listener.onEnvironmentEntryChanged(entry);
            }
        }
    }
}
