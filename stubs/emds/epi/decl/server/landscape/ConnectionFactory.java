// Stand-in for the integration platform's API: gives access to the environment entry of a connection.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

public interface ConnectionFactory {
    EnvironmentEntry getEntry();
}
