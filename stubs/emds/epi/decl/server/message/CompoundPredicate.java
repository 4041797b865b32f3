// Stand-in for the integration platform's API: two conditions joined by AND.
package emds.epi.decl.server.message;

import java.util.Map;

public class CompoundPredicate implements SearchPredicate {
    public static final String AND = "AND";

    private final SearchPredicate left;
    private final String operator;
    private final SearchPredicate right;

    /** operator is AND. */
    public CompoundPredicate(SearchPredicate left, String operator, SearchPredicate right) {
        if (!AND.equals(operator)) {
            throw new IllegalArgumentException("unknown operator " + operator);
        }
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public boolean matches(Map<String, String> properties) {
        return left.matches(properties) && right.matches(properties);
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }
}
