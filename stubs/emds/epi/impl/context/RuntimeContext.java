// Stand-in for the integration platform's API: opens units of work. Nothing is kept in them here,
// so a handle only tracks how it ended.
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;

import java.util.logging.Logger;

public class RuntimeContext implements RuntimeContextHandle {
    private static final Logger LOG = Logger.getLogger("emds.runtime.context");
    private QualityOfService qos;
    private String outcome = "open";

    private RuntimeContext(QualityOfService qos) {
        this.qos = qos;
    }

    public static RuntimeContextHandle createContext(boolean joinExisting) {
        return createContext(joinExisting, QualityOfService.VOLATILE);
    }

    public static RuntimeContextHandle createContext(boolean joinExisting, QualityOfService qos) {
        return new RuntimeContext(qos);
    }

    public void commit() {
        outcome = "committed";
    }

    public void rollback() {
        outcome = "rolled back";
    }

    public void close() {
        LOG.finest(() -> qos + " context closed, " + outcome);
    }
}
