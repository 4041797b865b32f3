// Stand-in for the integration platform's API: a property compared in string order with a value.
package emds.epi.decl.server.message;

import java.util.Map;

public class ComparePredicate implements SearchPredicate {
    private final String name;
    private final String operator;
    private final String value;

    /** operator is one of "<", "<=", ">=". */
    public ComparePredicate(String name, String operator, String value) {
        if (!operator.equals("<") && !operator.equals("<=") && !operator.equals(">=")) {
            throw new IllegalArgumentException("unknown operator " + operator);
        }
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public boolean matches(Map<String, String> properties) {
        String property = properties.get(name);
        if (property == null) {
            return false;
        }
        int order = property.compareTo(value);
        return operator.equals("<") ? order < 0 : operator.equals("<=") ? order <= 0 : order >= 0;
    }

    @Override
    public String toString() {
        return name + " " + operator + " '" + value + "'";
    }
}
