// Stand-in for the integration platform's API: the designer's form that edits one channel of a scenario.
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * A form of labelled rows. Subclasses add their components in createComponents and
 * layoutComponents, fill them in readChannelState and store them in writeChannelState; this base
 * edits the channel's name.
 */
public abstract class FormChannelEditor extends JPanel {
    private static final long serialVersionUID = 1L;

    protected Channel channel;
    protected ProcessScenario scenario;
    private JTextField nameField;
    private int rows;

    protected FormChannelEditor() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    /**
     * The platform's part: builds the form for the channel, shows it in a modal dialog and, on OK,
     * writes the form back into the channel. onInit is true for a new channel. True on OK.
     */
    public static boolean showDialog(Component owner, FormChannelEditor editor, ProcessScenario scenario,
            Channel channel, boolean onInit) throws EpiBaseException {
        editor.open(scenario, channel, onInit);
        String title = LocalizedStringRepository.get("dialog.edit_channel");
        if (JOptionPane.showConfirmDialog(owner, editor, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        editor.writeChannelState();
        return true;
    }

    /** Builds the form for the channel of the scenario and reads the channel into it. */
    public void open(ProcessScenario scenario, Channel channel, boolean onInit) {
        this.scenario = scenario;
        this.channel = channel;
        createComponents();
        layoutComponents();
        readChannelState(onInit);
    }

    protected void createComponents() {
        nameField = new JTextField(20);
    }

    protected void layoutComponents() {
        appendComponent(LocalizedStringRepository.get("description.name"), nameField);
    }

    /** Adds a row: the label, then the component at its preferred size. */
    protected void appendComponent(String label, Component component) {
        JLabel jLabel = new JLabel(label);
        jLabel.setLabelFor(component);
        add(jLabel, cell(0, 1, GridBagConstraints.NONE));
        add(component, cell(1, 1, GridBagConstraints.NONE));
        rows++;
    }

    /** Adds a row across the form: the title and a line. */
    protected void appendSeparator(String title) {
        JLabel jLabel = new JLabel(title);
        jLabel.setFont(jLabel.getFont().deriveFont(Font.BOLD));
        JPanel separator = new JPanel(new GridBagLayout());
        separator.add(jLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
        separator.add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        GridBagConstraints c = cell(0, 2, GridBagConstraints.HORIZONTAL);
        c.insets = new Insets(10, 2, 4, 2);
        add(separator, c);
        rows++;
    }

    private GridBagConstraints cell(int column, int width, int fill) {
        return new GridBagConstraints(column, rows, width, 1, column == 0 ? 0 : 1, 0,
                GridBagConstraints.WEST, fill, new Insets(2, 2, 2, 6), 0, 0);
    }

    /** Reads the channel into the form; onInit is true for a new channel. */
    protected void readChannelState(boolean onInit) {
        nameField.setText(channel.getName());
    }

    /** Writes the form into the channel. */
    protected void writeChannelState() throws EpiBaseException {
        channel.setName(nameField.getText());
    }
}
