// Stand-in for the integration platform's API: the invocation counters of each channel.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KpiChannelFactory {
    private static Map<String, KpiChannelManager> managers = new ConcurrentHashMap<>();

    private KpiChannelFactory() {
    }

    /** The counters of the channel (by scenario and id), created on first use. */
    public static KpiChannelManager getOrInit(Channel channel) {
        return managers.computeIfAbsent(channel.getProcessScenarioID() + "#" + channel.getId(),
                key -> new KpiChannelManager());
    }
}
