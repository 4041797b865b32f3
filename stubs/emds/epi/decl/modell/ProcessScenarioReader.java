// Stand-in for the integration platform's API: read access to the elements of a process scenario.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

public interface ProcessScenarioReader {
    String getId();

    /** The element the reference names; a ConfigurationException when the scenario has none. */
    <T> T load(Reference<T> reference) throws EpiBaseException;

    /** Name, reference and properties of every element of the given type, in insertion order. */
    <T> List<ScenarioElementInfo<T>> getElementInfos(Class<T> type);
}
