// Stand-in for the integration platform's API: an amount of a time unit.
package emds.util;

import java.io.Serializable;

public class Duration implements Serializable {
    private static final long serialVersionUID = 1L;
    private int value;
    private TimeUnit unit;

    public Duration(int value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public Duration(Duration other) {
        this(other.value, other.unit);
    }

    public int getValue() {
        return value;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
