// Stand-in for the integration platform's API: a property starts with a prefix.
package emds.epi.decl.server.message;

import java.util.Map;

public class StartsWithPredicate implements SearchPredicate {
    private final String name;
    private final String prefix;

    public StartsWithPredicate(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public boolean matches(Map<String, String> properties) {
        String property = properties.get(name);
        return property != null && property.startsWith(prefix);
    }

    @Override
    public String toString() {
        return name + " starts with '" + prefix + "'";
    }
}
