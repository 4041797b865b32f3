/*
 * Wizard page, laid out with JGoodies Forms, for editing the port and AE title of a
 * DicomServerEntry. init links the page into the chain of panels and keeps the entry, so it must
 * precede the other calls that read config. onActivate copies the entry's values into the fields,
 * substituting defaults; onDeactivate writes the field contents back into that entry; getEntry
 * instead builds a new entry from the fields and leaves config unchanged.
 */
package emds.epi.impl.adapter.dicom;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class DicomEntryPanelDescriptor extends EntryPanelDescriptor
{
    private JFormattedTextField portField;
    private JTextField aeTitleField;
    private DicomServerEntry config;
    
    public DicomEntryPanelDescriptor()
    {
        this("DICOMAddressPanel");
    }

    public DicomEntryPanelDescriptor(String id)
    {
        super(id);
        NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        // No grouping and at most five digits, so 11112 shows as "11112" and every TCP port up to
        // 65535 fits.
        integerFormat.setGroupingUsed(false);
        integerFormat.setMaximumIntegerDigits(5);
        portField = new JFormattedTextField(integerFormat);
        aeTitleField = new JTextField(20);
        // Matches the DICOM limit on AE titles; trimming happens in setAeTitle, whose result is
        // written back to the field.
        aeTitleField.setToolTipText("At most 16 characters, no leading or trailing spaces");
    }
    
    @Override
    public void init(LinkedPanelDescriptor prev, EnvironmentEntry entry,
                     ProcessScenario scenario)
    {
        setPrev(prev);
        // Links both ways, so the previous page can move forward to this one.
        if (prev != null) prev.setNext(this);
        config = (DicomServerEntry)entry;
    }

    @Override
    public Component getPanelComponent()
    {
        // Label and growing field columns separated by a 4dlu gap; rows are added by each append
        // call.
        FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        layout(builder);
        return builder.getPanel();
    }

    private void layout(DefaultFormBuilder builder)
    {
        builder.append(LocalizedStringRepository.get("description.port"), portField);
        builder.append(LocalizedStringRepository.get("description.application_entity_title"), aeTitleField);
    }
    
    @Override
    public String getTitle()
    {
        return LocalizedStringRepository.get("description.dicom_server_address_settings");
    }

    @Override
    public void onActivate()
    {
        String aeTitle = config.getAeTitle();
        int port = config.getPort();
        // Defaults for an entry without a title or with a port below 1.
        if (aeTitle == null) aeTitle = "ORCHESTRA001";
        if (port < 1) port = 11112;
        aeTitleField.setText(aeTitle);
        portField.setValue(port);
    }

    @Override
    public void onDeactivate()
    {
        // The normalized title is written back so the field shows what the entry stores.
        String normalizedTitle = config.setAeTitle(aeTitleField.getText());
        aeTitleField.setText(normalizedTitle);
        // The formatted field returns its value as a Number.
        Number portValue = (Number)portField.getValue();
        config.setPort(portValue.intValue());
    }
    
    @Override
    public String getTaskDescription()
    {
        return LocalizedStringRepository.get("description.define_address_information_for_dicom_worklist_server");
    }

    public DicomServerEntry getConfig()
    {
        return config;
    }

    public EnvironmentEntry getEntry()
    {
        // Fresh entry with name "N/A" and 0L; only type name, AE title and port are taken over.
        DicomServerEntry entry = new DicomServerEntry("N/A", 0L);
        Number portValue = (Number)portField.getValue();
        String aeTitle = aeTitleField.getText();
        entry.setEntryTypeName(config.getEntryTypeName());
        // note: "setAeTitle" returns the normalized AE title, which is
        //       then written back to the field
        String normalizedTitle = entry.setAeTitle(aeTitle);
        aeTitleField.setText(normalizedTitle);
        entry.setPort(portValue.intValue());
        return entry;
    }
    
}
