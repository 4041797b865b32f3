// Stand-in for the integration platform's API: a panel that picks an environment entry of one type from a scenario.
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class JEnvironmentPanel<T> extends JPanel {
    private static final long serialVersionUID = 1L;
    private final ScenarioElementComboBox<T> entryBox;

    public JEnvironmentPanel(Class<T> type) {
        super(new BorderLayout());
        entryBox = new ScenarioElementComboBox<T>(type);
        add(entryBox, BorderLayout.CENTER);
    }

    /** Offers the scenario's entries of the type; the first one is selected. */
    public void initialize(ProcessScenarioReader scenario) {
        entryBox.initialize(scenario);
    }

    public void selectByReference(Reference<T> reference) {
        entryBox.selectByReference(reference);
    }

    public Reference<T> getSelectedReference() {
        return entryBox.getSelectedReference();
    }
}
