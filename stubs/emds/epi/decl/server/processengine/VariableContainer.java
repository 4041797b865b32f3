// Stand-in for the integration platform's API: named values handed between a process and its channels.
package emds.epi.decl.server.processengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class VariableContainer implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> variables = new LinkedHashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
