// Stand-in for the integration platform's API: decides which scenario elements a picker offers.
package emds.epi.decl.modell;

public interface ScenarioFilter<T> {
    boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<T> elementInfo);
}
