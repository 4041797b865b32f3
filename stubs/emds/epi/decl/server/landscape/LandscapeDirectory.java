// Stand-in for the integration platform's API: the directory of the environment entries in use,
// registered as "LandscapeDirectory".
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public interface LandscapeDirectory {
    /** A connection factory of the given type for the environment entry the reference names. */
    <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> entryRef, Class<T> type)
            throws EpiBaseException;

    void registerChangeListener(String scenarioId, LandscapeChangeListener listener);

    void removeChangeListener(String scenarioId, LandscapeChangeListener listener);
}
