// Stand-in for the integration platform's API: a combo box that picks an element of one type from a scenario.
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ScenarioElementComboBox<T> extends JComboBox<ScenarioElementInfo<T>> {
    private static final long serialVersionUID = 1L;
    private final Class<T> type;
    private ScenarioFilter<T> filter;

    public ScenarioElementComboBox(Class<T> type) {
        this.type = type;
    }

    /** Offers only the elements the filter accepts from the next initialize on. */
    public void setFilter(ScenarioFilter<T> filter) {
        this.filter = filter;
    }

    /** Fills the box with the scenario's elements of the type; the first one is selected. */
    public void initialize(ProcessScenarioReader scenario) {
        DefaultComboBoxModel<ScenarioElementInfo<T>> model = new DefaultComboBoxModel<>();
        for (ScenarioElementInfo<T> info : scenario.getElementInfos(type)) {
            if (filter == null || filter.accept(scenario, info)) {
                model.addElement(info);
            }
        }
        setModel(model);
    }

    /** Selects the element of the reference; none when the reference is null or not offered. */
    public void selectByReference(Reference<T> reference) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).getReference().equals(reference)) {
                setSelectedIndex(i);
                return;
            }
        }
        setSelectedIndex(-1);
    }

    /** The reference of the selected element, null when none is selected. */
    public Reference<T> getSelectedReference() {
        int index = getSelectedIndex();
        return index < 0 ? null : getItemAt(index).getReference();
    }
}
