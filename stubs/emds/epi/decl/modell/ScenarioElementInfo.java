// Stand-in for the integration platform's API: name, reference and properties of a scenario
// element, as the designer's pickers offer it.
package emds.epi.decl.modell;

import java.util.HashMap;
import java.util.Map;

public class ScenarioElementInfo<T> {
    private Reference<T> reference;
    private String name;
    private Map<String, String> properties = new HashMap<>();

    public ScenarioElementInfo(Reference<T> reference, String name) {
        this.reference = reference;
        this.name = name;
    }

    public Reference<T> getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
