// Stand-in for the integration platform's API: the base of periodic timings.
package emds.epi.decl.server.timer;

import emds.util.TimeUnit;

import java.io.Serializable;

public abstract class PeriodicallyTimerBase implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public abstract TimeUnit getUnit();

    public abstract int getAmount();
}
