/*
 * Drives the inbound channel editor and the server entry page in headless mode and checks what
 * they write back into the configuration. Controls are found the way a user would find them, by
 * their label text, which is the label key as it stands. The class setup builds one scenario
 * shared by all tests, holding a server entry and two message types. One type has a plain schema,
 * and the other has a schema that carries a DICOM defaultFormat annotation.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class DicomEditorTest {
    private static ProcessScenario scenario;
    private static Reference<DicomServerEntry> serverRef;
    private static Reference<MessageType> dicomTypeRef;

    @BeforeClass
    public static void headless() throws Exception {
        // Set before any Swing component is created.
        System.setProperty("java.awt.headless", "true");
        scenario = new ProcessScenario("S");
        serverRef = scenario.add(DicomServerEntry.class, 1, "server", new DicomServerEntry("S", 1));
        scenario.add(MessageType.class, 2, "plain", new MessageType(schema("")));
        dicomTypeRef = scenario.add(MessageType.class, 3, "dicom", new MessageType(schema(
                "<xs:annotation><xs:appinfo source=\"defaultFormat\">DICOM</xs:appinfo></xs:annotation>")));
    }

    /**
     * Writes a schema with a single string element named Item and puts the given annotation inside
     * that element.
     */
    private static File schema(String annotation) throws Exception {
        File f = File.createTempFile("type", ".xsd");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"Item\" type=\"xs:string\">" + annotation + "</xs:element></xs:schema>");
        return f;
    }

    /** The component the label names, as a user finds it on the form. */
    private static Component field(Container root, String label) {
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel && label.equals(((JLabel) c).getText()) && ((JLabel) c).getLabelFor() != null) {
                return ((JLabel) c).getLabelFor();
            }
            Component found = c instanceof Container ? field((Container) c, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every setting here differs from a new channel's default, so a read-write round trip that
     * lost a value would show in the assertions.
     */
    private static DicomInboundConfig configured() {
        DicomInboundConfig config = new DicomInboundConfig("S", 10);
        config.setName("in");
        config.setDicomServerRef(serverRef);
        config.setWorklistName("WL2");
        config.getSerializerConfig().setMsgTypeRef(dicomTypeRef);
        config.getSerializerConfig().setCheckDicomTypes(false);
        config.setDefaultFilterCallingAETitle(true);
        config.setSweepPeriod(new PeriodicallyTimer("sweep", 7, TimeUnit.MINUTE, 30));
        config.setMaxItemAge(new Duration(3, TimeUnit.HOUR));
        config.setDeleteAttribute("CREATEDAT");
        return config;
    }

    /**
     * With onInit true the editor treats the config as a new channel and fills in defaults, as
     * newChannelGetsDefaults shows; with false it shows the stored values.
     */
    private static DicomInboundChannelEditor open(DicomInboundConfig config, boolean onInit) {
        DicomInboundChannelEditor editor = new DicomInboundChannelEditor();
        editor.open(scenario, config, onInit);
        return editor;
    }

    @Test
    public void readsAndWritesConfiguredChannelUnchanged() throws Exception {
        DicomInboundConfig config = configured();
        DicomInboundChannelEditor editor = open(config, false);
        JComboBox<?> types = (JComboBox<?>) field(editor, "description.worklist_message_type");
        // Only the message type with the DICOM annotation is offered, and the plain type is
        // filtered out.
        assertEquals("only the DICOM type is offered", 1, types.getItemCount());
        // Writing without touching any control must reproduce every configured value, including
        // the timer's id 7 and its 30-minute period.
        editor.writeChannelState();
        assertEquals("in", config.getName());
        assertEquals(serverRef, config.getDicomServerRef());
        assertEquals("WL2", config.getWorklistName());
        assertEquals(dicomTypeRef, config.getSerializerConfig().getMsgTypeRef());
        assertFalse(config.getSerializerConfig().isCheckDicomTypes());
        assertTrue(config.isDefaultFilterCallingAETitle());
        assertFalse(config.isDefaultFilterProcedureStepsToday());
        assertEquals("sweep: every 30 MINUTE", config.getSweepPeriod().toString());
        assertEquals(7, config.getSweepPeriod().getId());
        assertEquals("3 HOUR", config.getMaxItemAge().toString());
        assertEquals("CREATEDAT", config.getDeleteAttribute());
    }

    @Test
    public void deleteJobAgeAndUntick() throws Exception {
        DicomInboundConfig config = configured();
        DicomInboundChannelEditor editor = open(config, false);
        JPanel compare = (JPanel) field(editor, "description.compare");
        // Relies on the layout order of the compare panel, where the age text field is its third
        // child.
        JTextField age = (JTextField) compare.getComponent(2);
        age.setText("x");
        editor.writeChannelState();
        // Invalid text leaves the stored three-hour age in place and resets the field to the
        // stored amount.
        assertEquals("a bad age keeps the stored one", "3 HOUR", config.getMaxItemAge().toString());
        assertEquals("3", age.getText());
        age.setText(" ");
        // Blank text clears the age but keeps the delete attribute.
        editor.writeChannelState();
        assertNull(config.getMaxItemAge());
        assertEquals("CREATEDAT", config.getDeleteAttribute());

        config = configured();
        editor = open(config, false);
        ((JCheckBox) field(editor, "description.activate")).doClick();
        assertFalse(field(editor, "description.sweep_period").isEnabled());
        editor.writeChannelState();
        assertNull(config.getSweepPeriod());
        assertNull(config.getMaxItemAge());
        assertNull(config.getDeleteAttribute());
    }

    @Test
    public void newChannelGetsDefaults() throws Exception {
        DicomInboundConfig config = new DicomInboundConfig("S", 11);
        config.setWorklistName("other");
        // With onInit true the worklist name other is replaced by the default name, no type is
        // chosen and the job starts unticked. Ticking it gives the default six-hour sweep, a
        // two-day age and CHANGEDAT.
        DicomInboundChannelEditor editor = open(config, true);
        JCheckBox job = (JCheckBox) field(editor, "description.activate");
        assertFalse(job.isSelected());
        job.doClick();
        editor.writeChannelState();
        assertEquals("ModalityWorklist01", config.getWorklistName());
        assertNull("no type on a new channel", config.getSerializerConfig().getMsgTypeRef());
        assertTrue(config.getSerializerConfig().isCheckDicomTypes());
        assertEquals(6, config.getSweepPeriod().getAmount());
        assertEquals(TimeUnit.HOUR, config.getSweepPeriod().getUnit());
        assertEquals("2 DAY", config.getMaxItemAge().toString());
        assertEquals("CHANGEDAT", config.getDeleteAttribute());
    }

    @Test
    public void entryPanelDefaultsAndNormalises() {
        DicomServerEntry entry = new DicomServerEntry("S", 1);
        DicomEntryPanelDescriptor page = new DicomEntryPanelDescriptor();
        page.init(null, entry, scenario);
        // Activating the page fills the empty entry with the default AE title and port.
        page.onActivate();
        DicomServerEntry shown = (DicomServerEntry) page.getEntry();
        assertEquals("ORCHESTRA001", shown.getAeTitle());
        assertEquals(11112, shown.getPort());

        JTextField title = (JTextField) field((Container) page.getPanelComponent(),
                "description.application_entity_title");
        // getEntry returns a copy reflecting the field text, trimmed and cut to 16 characters. The
        // edited entry itself stays unchanged until onDeactivate, which writes the trimmed title
        // back and also normalises the field's text.
        title.setText("  ABCDEFGHIJKLMNOPQR ");
        assertEquals("ABCDEFGHIJKLMNOP", ((DicomServerEntry) page.getEntry()).getAeTitle());
        assertNull("getEntry leaves the edited entry alone", entry.getAeTitle());
        title.setText(" STORE ");
        page.onDeactivate();
        assertEquals("STORE", entry.getAeTitle());
        assertEquals("STORE", title.getText());
        assertEquals(11112, entry.getPort());

        entry.setPort(104);
        // Reactivating picks up a port changed on the entry in the meantime.
        page.onActivate();
        assertEquals("STORE:104", page.getEntry().getAddressInfo());
    }
}
