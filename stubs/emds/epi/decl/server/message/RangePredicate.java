// Stand-in for the integration platform's API: a property between two values, both included.
package emds.epi.decl.server.message;

import java.util.Map;

public class RangePredicate implements SearchPredicate {
    private final String low;
    private final String name;
    private final String high;

    public RangePredicate(String low, String name, String high) {
        this.low = low;
        this.name = name;
        this.high = high;
    }

    public boolean matches(Map<String, String> properties) {
        String property = properties.get(name);
        return property != null && property.compareTo(low) >= 0 && property.compareTo(high) <= 0;
    }

    @Override
    public String toString() {
        return "'" + low + "' <= " + name + " <= '" + high + "'";
    }
}
