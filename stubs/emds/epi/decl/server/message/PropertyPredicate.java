// Stand-in for the integration platform's API: a property equals a value.
package emds.epi.decl.server.message;

import java.util.Map;

public class PropertyPredicate implements SearchPredicate {
    private final String name;
    private final String value;

    public PropertyPredicate(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean matches(Map<String, String> properties) {
        return value.equals(properties.get(name));
    }

    @Override
    public String toString() {
        return name + " = '" + value + "'";
    }
}
