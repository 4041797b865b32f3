// Stand-in for the integration platform's API: a panel that edits a periodic timing (every amount of a unit).
package emds.util.swing;

import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.TimeUnit;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JPeriodicallyTiming extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JLabel everyLabel = new JLabel("every");
    private final JSpinner amountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
    private final JComboBox<TimeUnit> unitBox = new JComboBox<>(TimeUnit.values());
    private String name;
    private long id = -1;

    public JPeriodicallyTiming() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        add(everyLabel);
        add(amountSpinner);
        add(unitBox);
        unitBox.setSelectedItem(TimeUnit.HOUR);
    }

    /** Shows the timing; null keeps the amount and unit shown, without a name and id. */
    public void setPeriodicallyTiming(PeriodicallyTimer timing) {
        name = timing == null ? null : timing.getName();
        id = timing == null ? -1 : timing.getId();
        if (timing != null) {
            amountSpinner.setValue(timing.getAmount());
            unitBox.setSelectedItem(timing.getUnit());
        }
    }

    /** The timing shown, under the name and id of the one last set. */
    public PeriodicallyTimerBase getPeriodicallyTiming() {
        return new PeriodicallyTimer(name, id, (TimeUnit) unitBox.getSelectedItem(),
                (Integer) amountSpinner.getValue());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        everyLabel.setEnabled(enabled);
        amountSpinner.setEnabled(enabled);
        unitBox.setEnabled(enabled);
    }
}
