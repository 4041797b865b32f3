// Stand-in for the integration platform's API: the wizard page that edits an environment entry.
package emds.epi.graph.dialogs;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class EntryPanelDescriptor extends LinkedPanelDescriptor {

    protected EntryPanelDescriptor(String id) {
        super(id);
    }

    /** Links the page after prev (null for the first page) and gives it the entry to edit. */
    public abstract void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario);

    /**
     * The platform's part: shows the page for the entry as a one-page wizard in a modal dialog;
     * on OK the page is deactivated, which stores it into the entry. True on OK.
     */
    public static boolean showDialog(Component owner, EntryPanelDescriptor page, EnvironmentEntry entry,
            ProcessScenario scenario) {
        page.init(null, entry, scenario);
        page.onActivate();
        JPanel content = new JPanel(new BorderLayout(0, 8));
        JLabel task = new JLabel(page.getTaskDescription());
        task.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        content.add(task, BorderLayout.NORTH);
        content.add(page.getPanelComponent(), BorderLayout.CENTER);
        if (JOptionPane.showConfirmDialog(owner, content, page.getTitle(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        page.onDeactivate();
        return true;
    }
}
