/*
 * Swing form for editing a DICOM inbound channel. createComponents builds the widgets,
 * layoutComponents places them, readChannelState fills them from the channel's DicomInboundConfig,
 * and writeChannelState copies them back. Besides server, worklist name and message type, the form
 * holds two default filter flags and a delete-job section: sweep timer, compared worklist
 * attribute, and maximum age with unit. The fields stay null until createComponents has run, so
 * the other methods depend on it having run first. The unit combo and the timeUnits array share
 * positions, which is how a TimeUnit maps to and from the combo selection.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.graph.FormChannelEditor;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JPeriodicallyTiming;
import emds.util.swing.ScenarioElementComboBox;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class DicomInboundChannelEditor extends FormChannelEditor {

	private static final String defaultFilterTitle = LocalizedStringRepository
			.get("dialog.default_filter");

	private JEnvironmentPanel<DicomServerEntry> addressPanel;
	private JTextField worklistNameField;
	private ScenarioElementComboBox<MessageType> typeSelectBox;

	private JPeriodicallyTiming timingPanel;
	private JCheckBox checkDicomTypesBox;
	private JCheckBox sweepJobCheckBox;
	private JTextField maxAgeField;
	private JComboBox unitBox;
	/**
	 * Display names for the unit combo; position i must match timeUnits[i] (0 minutes, 1 hours, 2
	 * days).
	 */
	private static Object[] unitNames = {
			LocalizedStringRepository.get("unit.minutes"),
			LocalizedStringRepository.get("unit.hours"),
			LocalizedStringRepository.get("unit.days") };
	/**
	 * Read by index in both readChannelState and writeChannelState, so its order must not drift
	 * from unitNames.
	 */
	private static TimeUnit[] timeUnits = { TimeUnit.MINUTE, TimeUnit.HOUR,
			TimeUnit.DAY };
	private JComboBox attributeBox;
	/**
	 * Worklist attributes the delete job can compare against; the chosen item's text is stored as
	 * the config's delete attribute.
	 */
	private static Object[] attributeNames = { DicomWorklist.PROC_STEP_START_DATE, DicomWorklist.CHANGED_AT,
			DicomWorklist.CREATED_AT };

	private JCheckBox filterCallingAETitleBox;

	private JCheckBox filterTodayBox;

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.server_address"), addressPanel);
		appendComponent(LocalizedStringRepository.get("description.worklist_name"), worklistNameField);
		appendComponent(LocalizedStringRepository.get("description.worklist_message_type"), typeSelectBox);
		appendComponent(LocalizedStringRepository.get("description.consider_dicom_types"), checkDicomTypesBox);
		
		// default filter properties
		JPanel defaultFilterPanel = new JPanel();
		// Stacks the two filter check boxes vertically inside an etched frame.
		defaultFilterPanel.setLayout(new BoxLayout(defaultFilterPanel, BoxLayout.PAGE_AXIS));
		final Border border = BorderFactory.createEtchedBorder();
		defaultFilterPanel.setBorder(border);
		defaultFilterPanel.add(filterCallingAETitleBox);
		defaultFilterPanel.add(filterTodayBox);
		
		defaultFilterPanel.setToolTipText(LocalizedStringRepository.get("dialog.used_if_client_call_has_no_filter"));
		appendComponent(defaultFilterTitle, defaultFilterPanel);
		
		// Four preferred-width columns, one per control in the single delete-job row built below.
		double col[] = { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED };
		appendSeparator(LocalizedStringRepository.get("description.delete_job"));
		appendComponent(LocalizedStringRepository.get("description.activate"), sweepJobCheckBox);
		appendComponent(LocalizedStringRepository.get("description.sweep_period"), timingPanel);
		
		// actual delete job timing
		double row[] = { TableLayout.PREFERRED };
		TableLayout layout = new TableLayout(col, row);
		layout.setHGap(4);
		
		JPanel deleteJobBox = new JPanel(layout);

		
		// Constraints are "column,row" cells; the unit combo also gets left/center alignment
		// within its cell.
		deleteJobBox.add(attributeBox, "0,0");
		deleteJobBox.add(new JLabel(LocalizedStringRepository.get("description.older_than")), "1,0");
		deleteJobBox.add(maxAgeField, "2,0");
		deleteJobBox.add(unitBox, "3,0, LEFT, CENTER");

		appendComponent(LocalizedStringRepository.get("description.compare"), deleteJobBox);

	}

	@Override
	protected void createComponents() {
		super.createComponents();

		addressPanel = new JEnvironmentPanel<DicomServerEntry>(DicomServerEntry.class);
		worklistNameField = new JTextField(20);
		typeSelectBox = new ScenarioElementComboBox<MessageType>(MessageType.class);

		timingPanel = new JPeriodicallyTiming();
		checkDicomTypesBox = new JCheckBox();

		
		attributeBox = new JComboBox(attributeNames);
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		// Integer-only formatted field, narrowed to 40 pixels while keeping its natural height.
		maxAgeField = new JFormattedTextField(numberFormat);
		Dimension preferred = maxAgeField.getPreferredSize();
		maxAgeField.setPreferredSize(new Dimension(40, (int) preferred.getHeight()));
		unitBox = new JComboBox(unitNames);
		sweepJobCheckBox = new JCheckBox();
		// Toggling the check box enables or disables the delete-job controls immediately, before
		// anything is saved.
		sweepJobCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				activateDeleteJob(DicomInboundChannelEditor.this.sweepJobCheckBox.isSelected());
			}
		});
		
		filterCallingAETitleBox = new JCheckBox(LocalizedStringRepository.get("dialog.filter_for_calling_aetitle"));
		filterTodayBox = new JCheckBox(LocalizedStringRepository.get("dialog.filter_workitems_of_today"));
	}
	
	/**
	 * True only when the message type's defaultFormat property equals the DICOM enum constant's
	 * name; a missing property gives null, so the result is false.
	 */
	private boolean isDicomType(ScenarioElementInfo<MessageType> typeInfo) {
		String defaultFormat = typeInfo.getProperty("defaultFormat");
		final String dicomFormatName = MessageFormat.DICOM.name();
		return dicomFormatName.equals(defaultFormat);
	}
	
	/**
	 * The sweep check box itself stays enabled, so the user can switch the section back on.
	 */
	private void activateDeleteJob(boolean activate) {
		timingPanel.setEnabled(activate);
		attributeBox.setEnabled(activate);
		unitBox.setEnabled(activate);
		maxAgeField.setEnabled(activate);
	}

	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);

		DicomInboundConfig config = (DicomInboundConfig) channel;
		addressPanel.initialize(scenario);
		
		// Only message types whose default format is DICOM are offered in the type combo.
		typeSelectBox.setFilter(new ScenarioFilter<MessageType>() {
            @Override
            public boolean accept(final ProcessScenarioReader scenario,
                    final ScenarioElementInfo<MessageType> elementInfo) {
                return isDicomType(elementInfo);
            }
        });
		
		typeSelectBox.initialize(scenario);
		PeriodicallyTimer sweepPeriod = null;
		Duration maxAge = null;
		TimeUnit unit = null;
		boolean enableDeleteJob=false;
		if (onInit) {
			worklistNameField.setText(DicomWorklist.DEFAULT_DICOM_WORKLIST_NAME);
			typeSelectBox.selectByReference(null);
			checkDicomTypesBox.setSelected(true);
		} else {
			addressPanel.selectByReference(config.getDicomServerRef());
			worklistNameField.setText(config.getWorklistName());
			DicomSerializerConfig serializerConfig = config.getSerializerConfig();
			checkDicomTypesBox.setSelected(serializerConfig.isCheckDicomTypes());
			filterCallingAETitleBox.setSelected(config.isDefaultFilterCallingAETitle());
			filterTodayBox.setSelected(config.isDefaultFilterProcedureStepsToday());
			Reference<MessageType> messageTypeRef = serializerConfig.getMsgTypeRef();
			typeSelectBox.selectByReference(messageTypeRef);
			sweepPeriod = config.getSweepPeriod();
			timingPanel.setPeriodicallyTiming(sweepPeriod);
			
			maxAge = config.getMaxItemAge();
			int amount;
			if (maxAge != null) {
				String attributeName = config.getDeleteAttribute();
				// A null attribute leaves the combo on whatever item it already shows.
				if (attributeName != null) {
					attributeBox.setSelectedItem(attributeName);
				}
				unit = maxAge.getUnit();
				amount = maxAge.getValue();
				maxAgeField.setText(Integer.toString(amount));
				enableDeleteJob=true;
			}
		}
		
		// With no stored age, fixed defaults are shown (a preset timer, CHANGED_AT, and 2 combined
		// with the day unit below) and the section is left disabled.
		if (!enableDeleteJob) {
			// default values for an inactive delete job
			sweepPeriod = new PeriodicallyTimer(LocalizedStringRepository.get("dialog.periodical_delete_timer"), -1, TimeUnit.HOUR, 6);
			timingPanel.setPeriodicallyTiming(sweepPeriod);
			attributeBox.setSelectedItem(DicomWorklist.CHANGED_AT);
			maxAgeField.setText("2");
		}
		// With no stored unit, days are used, matching the default age of 2.
		if (unit == null) {
			unit = TimeUnit.DAY;
		}
		// Maps the unit to its combo position; a unit not in timeUnits leaves index 0, which is
		// minutes.
		int comboIndex = 0;
		for (int idx=0;idx<timeUnits.length;idx++) {
			if (unit == timeUnits[idx]) {
				comboIndex = idx;
			}
		}
		unitBox.setSelectedIndex(comboIndex);
		sweepJobCheckBox.setSelected(enableDeleteJob);
		activateDeleteJob(enableDeleteJob);
	}

	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();

		DicomInboundConfig config = (DicomInboundConfig) channel;
		config.setDicomServerRef(addressPanel.getSelectedReference());
		config.setWorklistName(worklistNameField.getText());
		DicomSerializerConfig serializerConfig = config.getSerializerConfig();
		Reference<MessageType> messageTypeRef = typeSelectBox.getSelectedReference();
		serializerConfig.setMsgTypeRef(messageTypeRef);
		serializerConfig.setCheckDicomTypes(checkDicomTypesBox.isSelected());
		config.setDefaultFilterCallingAETitle(filterCallingAETitleBox.isSelected());
		config.setDefaultFilterProcedureStepsToday(filterTodayBox.isSelected());

		if (sweepJobCheckBox.isSelected()) {
			PeriodicallyTimerBase sweepPeriod = timingPanel.getPeriodicallyTiming();
			// Any other timing type leaves the config's previous sweep period in place.
			if (sweepPeriod instanceof PeriodicallyTimer) {
				config.setSweepPeriod((PeriodicallyTimer) sweepPeriod);
			} 
			String attributeName = attributeBox.getSelectedItem().toString();
			config.setDeleteAttribute(attributeName);
			String strAge = maxAgeField.getText();
			// A blank age clears maxItemAge, so the next readChannelState shows the delete job as
			// inactive even though the timer and attribute were saved.
			if (strAge.trim().length() > 0) {
				try {
					// Read with the field's own format, which shows e.g. 1000 as "1,000".
					int amount = NumberFormat.getIntegerInstance().parse(strAge.trim()).intValue();
					// For example, text "3" with hours selected (index 1) stores Duration(3,
					// HOUR).
					int comboIndex = unitBox.getSelectedIndex();
					TimeUnit unit = timeUnits[comboIndex];
					Duration maxAge = new Duration(amount,unit);
					config.setMaxItemAge(maxAge);
					// Writes the parsed integer back, so the field shows exactly the value that
					// was saved.
					maxAgeField.setText(Integer.toString(amount));
				} catch (ParseException e) {
					Duration maxAge = config.getMaxItemAge();
					if (maxAge != null) {
						int amount = maxAge.getValue();
						maxAgeField.setText(Integer.toString(amount));
					} else {
						maxAgeField.setText("");
					}
				}
			} else {
				config.setMaxItemAge(null);
			}
		} else {
			config.setSweepPeriod(null);
			config.setMaxItemAge(null);
			config.setDeleteAttribute(null);
		}
	}
}
