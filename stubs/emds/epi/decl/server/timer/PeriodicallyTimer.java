// Stand-in for the integration platform's API: a named timing that fires every amount of a unit.
package emds.epi.decl.server.timer;

import emds.util.TimeUnit;

public class PeriodicallyTimer extends PeriodicallyTimerBase {
    private static final long serialVersionUID = 1L;
    private String name;
    private long id;
    private TimeUnit unit;
    private int amount;

    public PeriodicallyTimer(String name, long id, TimeUnit unit, int amount) {
        this.name = name;
        this.id = id;
        this.unit = unit;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public PeriodicallyTimer clone() throws CloneNotSupportedException {
        return (PeriodicallyTimer) super.clone();
    }

    @Override
    public String toString() {
        return name + ": every " + amount + " " + unit;
    }
}
