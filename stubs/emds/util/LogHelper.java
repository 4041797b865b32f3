// Stand-in for the integration platform's API: logs errors for the operators.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
    private static final Logger LOG = Logger.getLogger("emds.runtime");

    private LogHelper() {
    }

    public static void logError(String message, Throwable cause) {
        LOG.log(Level.SEVERE, message, cause);
    }
}
