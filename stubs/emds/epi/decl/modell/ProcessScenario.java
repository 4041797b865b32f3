// Stand-in for the integration platform's process scenario: an in-memory set of named elements
// (message types, environment entries, channels), each under its own id.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessScenario implements ProcessScenarioReader {
    private String id;
    private Map<Long, Object> elements = new LinkedHashMap<>();
    private Map<Long, String> names = new LinkedHashMap<>();

    public ProcessScenario(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public <T> Reference<T> add(Class<T> type, long elementId, String name, T element) {
        elements.put(elementId, element);
        names.put(elementId, name);
        return new Reference<T>(type, elementId);
    }

    public <T> T load(Reference<T> reference) throws EpiBaseException {
        Object element = reference == null ? null : elements.get(reference.getId());
        if (element == null) {
            throw new ConfigurationException("no scenario element " + reference + " in " + id);
        }
        return reference.getType().cast(element);
    }

    public <T> List<ScenarioElementInfo<T>> getElementInfos(Class<T> type) {
        List<ScenarioElementInfo<T>> result = new ArrayList<>();
        for (Map.Entry<Long, Object> entry : elements.entrySet()) {
            Object element = entry.getValue();
            if (type.isInstance(element)) {
                ScenarioElementInfo<T> info = new ScenarioElementInfo<T>(
                        new Reference<T>(type, entry.getKey()), names.get(entry.getKey()));
                if (element instanceof MessageType) {
                    try {
                        MessageFormat format = ((MessageType) element).getContentTree(this).getDefaultFormat();
                        info.setProperty("defaultFormat", format == null ? null : format.name());
                    } catch (EpiBaseException e) {
                        info.setProperty("defaultFormat", null);
                    }
                }
                result.add(info);
            }
        }
        return result;
    }
}
