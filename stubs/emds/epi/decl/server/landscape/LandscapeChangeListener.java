// Stand-in for the integration platform's API: told when an environment entry of a scenario changes.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public interface LandscapeChangeListener {
    boolean isInteresting(Reference<EnvironmentEntry> entryRef);

    void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry);
}
