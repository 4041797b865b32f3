// Stand-in for the integration platform's API: closes resources quietly.
package emds.epi.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ResourceHelper {
    private static final Logger LOG = Logger.getLogger(ResourceHelper.class.getName());

    private ResourceHelper() {
    }

    /** Closes the resource unless it is null; a failure is logged, not thrown. */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            LOG.log(Level.FINE, "failed to close " + resource, e);
        }
    }
}
