// Stand-in for the integration platform's API: the quality of service a channel is required to give.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

import java.io.Serializable;

public class ChannelQOSLevel implements Serializable {
    private static final long serialVersionUID = 1L;
    private QualityOfService qos;

    public ChannelQOSLevel() {
        this(QualityOfService.VOLATILE);
    }

    public ChannelQOSLevel(QualityOfService qos) {
        this.qos = qos;
    }

    public QualityOfService getQos() {
        return qos;
    }

    /** Keeps the stronger of this level and the other. */
    public void combine(ChannelQOSLevel other) {
        if (other != null && other.qos.compareTo(qos) > 0) {
            qos = other.qos;
        }
    }
}
