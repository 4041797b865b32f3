// Stand-in for the integration platform's API: a condition on the string properties of a list entry.
package emds.epi.decl.server.message;

import java.util.Map;

public interface SearchPredicate {
    boolean matches(Map<String, String> properties);
}
