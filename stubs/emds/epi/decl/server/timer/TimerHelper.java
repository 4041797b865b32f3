// Stand-in for the integration platform's API: derives the timing name of a channel.
package emds.epi.decl.server.timer;

import emds.epi.decl.modell.Channel;

public class TimerHelper {
    private TimerHelper() {
    }

    /** A channel's timing is named by the channel's qualified name. */
    public static String createFromChannel(Channel channel) {
        return channel.getQualifiedName();
    }
}
