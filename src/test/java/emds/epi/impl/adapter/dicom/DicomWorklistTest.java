/*
 * Exercises the static DicomWorklist API against a new MemoryMessageStore registered as
 * "MessageStore" before each test. The tests file items with change times, search with DICOM-style
 * keys, replace items by accession number, and delete by key and by age. They also check what the
 * API rejects. Searches return MessageListEntry objects whose properties carry the accession
 * number and the created and changed times.
 */
package emds.epi.impl.adapter.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.impl.message.MemoryMessageStore;
import emds.epi.impl.util.XMLHelper;
import emds.util.type.SimpleTypes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

public class DicomWorklistTest {
    private static final QName LIST = new QName("orch:dicom", "TestWorklist");
    private MemoryMessageStore store;

    @Before
    public void registerStore() {
        store = new MemoryMessageStore();
        ServiceRegistry.register("MessageStore", store);
    }

    /**
     * The content is wrapped in the given root element, so both the item type and its body can be
     * varied.
     */
    private Message item(String root, String content) throws Exception {
        MessageDOMBuilder builder = store.getMessageBuilder(new QName(root), null, MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(XMLHelper.getDocumentBuilder().parse(
                new InputSource(new StringReader("<" + root + ">" + content + "</" + root + ">"))));
        return builder.getMessage();
    }

    /**
     * Each item carries an accession number, a patient name and one step with station MOD1 and a
     * start date.
     */
    private Message item(String accession, String patient, String date) throws Exception {
        return item("ModalityWorklistItem", "<AccessionNumber>" + accession + "</AccessionNumber><PatientName>"
                + patient + "</PatientName><ScheduledProcedureStepSequence><ScheduledStationAETitle>MOD1"
                + "</ScheduledStationAETitle><ScheduledProcedureStepStartDate>" + date
                + "</ScheduledProcedureStepStartDate></ScheduledProcedureStepSequence>");
    }

    /**
     * Files the item with the given change time, replacing any entry that has the same accession
     * number.
     */
    private void file(String accession, String patient, String date, String changed) throws Exception {
        DicomWorklist.addOrReplaceMessage(LIST, item(accession, patient, date), null, at(changed));
    }

    private static XMLGregorianCalendar at(String dateTime) {
        return SimpleTypes.DATETIME.parse(dateTime);
    }

    /**
     * Searches with a single key and returns the matching accession numbers in list order.
     */
    private static List<String> search(String key, String value) throws Exception {
        List<String> found = new ArrayList<>();
        for (MessageListEntry entry : DicomWorklist.search(LIST, new String[] {key}, new String[] {value})) {
            found.add(entry.getProperties().get(DicomWorklist.ACCESSION_NUMBER));
        }
        return found;
    }

    @Test
    public void fillSearchAndDelete() throws Exception {
        file("A1", "Smith^John", "2024-01-10", "2024-01-10T08:00:00");
        file("A2", "Smithers^Ann", "2024-01-20", "2024-01-20T08:00:00");
        file("A3", "Blacksmith^Jane", "2024-02-05", "2024-02-05T08:00:00");
        // A1 is filed again with a later change time, which replaces it; later results list it
        // after A2 and A3.
        file("A1", "Smith^John", "2024-01-10", "2024-03-01T08:00:00");

        // The ">" prefix addresses a key inside the step sequence. A range includes both ends, as
        // the closed and the open-ended forms on the next lines show.
        assertEquals(List.of("A2", "A1"), search(">ScheduledProcedureStepStartDate", "20240110-20240120"));
        assertEquals(List.of("A2", "A3"), search(">ScheduledProcedureStepStartDate", "20240111-"));
        assertEquals(List.of("A2", "A1"), search(">ScheduledProcedureStepStartDate", "-20240120"));
        // Name matching ignores case, and "*" matches a prefix only, so an item whose name merely
        // contains the pattern later on is not found.
        assertEquals(List.of("A2", "A1"), search("PatientName", "SMITH*"));
        // Without a wildcard, the whole value must match, ignoring case.
        assertEquals(List.of("A3"), search("PatientName", "BLACKSMITH^jane"));
        MessageListEntry replaced = DicomWorklist.search(LIST, new String[] {"AccessionNumber"},
                new String[] {"A1"}).get(0);
        // The replacement keeps the creation time of the first filing and takes the new change
        // time; both are stored in compact DICOM date-time form.
        assertEquals("20240110080000", replaced.getProperties().get(DicomWorklist.CREATED_AT));
        assertEquals("20240301080000", replaced.getProperties().get(DicomWorklist.CHANGED_AT));

        assertEquals(1, DicomWorklist.delete(LIST, new String[] {"AccessionNumber"}, new String[] {"A3"}));
        // Removes only entries changed strictly before the cutoff. A2's change time is earlier
        // than this cutoff, so it goes; with the cutoff equal to A1's change time, nothing goes.
        assertEquals(1, DicomWorklist.deleteOlderThan(LIST, at("2024-03-01T00:00:00")));
        assertEquals(0, DicomWorklist.deleteOlderThan(LIST, at("2024-03-01T08:00:00")));
        // A null predicate returns every entry, leaving only the replaced A1.
        assertEquals(List.of(replaced), DicomWorklist.search(LIST, (SearchPredicate) null));

        // a '-' in an accession number is no range, so A1 is neither replaced nor found
        file("A1-A3", "Smith^John", "2024-01-10", "2024-03-02T08:00:00");
        assertEquals(List.of("A1"), search("AccessionNumber", "A1"));
        assertEquals(List.of("A1-A3"), search("AccessionNumber", "A1-A3"));
    }

    @Test
    public void rejectsWhatItCannotFileOrSearch() throws Exception {
        // A list that does not exist gives an empty result and zero deletions instead of an
        // exception.
        QName missing = new QName("orch:dicom", "NoSuchList");
        assertEquals(List.of(), DicomWorklist.search(missing, new PropertyPredicate("PatientID", "1")));
        assertEquals(0, DicomWorklist.delete(missing, new String[] {"PatientID"}, new String[] {"1"}));
        assertEquals(0, DicomWorklist.deleteOlderThan(missing, at("2024-03-01T00:00:00")));

        String step = "<ScheduledProcedureStepSequence><ScheduledStationAETitle>MOD1</ScheduledStationAETitle>"
                + "<ScheduledProcedureStepStartDate>2024-01-10</ScheduledProcedureStepStartDate>"
                + "</ScheduledProcedureStepSequence>";
        // The four items fail in the order given by the comment in the catch block below.
        Message[] wrong = {
            item("OtherItem", "<PatientID>1</PatientID>" + step),
            item("ModalityWorklistItem", "<PatientID>1</PatientID>"),
            item("ModalityWorklistItem", "<PatientID>1</PatientID>"
                    + step.replace("<ScheduledStationAETitle>MOD1</ScheduledStationAETitle>", "")),
            item("ModalityWorklistItem", step)};
        for (Message message : wrong) {
            try {
                DicomWorklist.addMessage(LIST, message, null);
                fail("filed " + message);
            } catch (ConfigurationException expected) {
                // not a worklist item, no procedure step, no AE title, no patient
            }
        }
        // The same item with a patient, a station and a start date is accepted.
        DicomWorklist.addMessage(LIST, item("ModalityWorklistItem", "<PatientID>1</PatientID>" + step), null);
        for (String value : new String[] {"", "1\\2"}) {
            try {
                DicomWorklist.search(LIST, new String[] {"PatientID"}, new String[] {value});
                fail("searched " + value);
            } catch (ConfigurationException expected) {
                // an empty or multi-valued key constrains nothing
            }
        }
        // The only filed item has no PatientName, so the wildcard search finds nothing.
        assertEquals(List.of(), search("PatientName", "SMITH*"));
    }
}
