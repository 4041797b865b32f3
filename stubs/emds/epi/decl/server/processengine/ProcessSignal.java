// Stand-in for the integration platform's API: the signal a process sends back to a channel.
package emds.epi.decl.server.processengine;

import java.io.Serializable;

public class ProcessSignal implements Serializable {
    private static final long serialVersionUID = 1L;
}
