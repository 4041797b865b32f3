/*
 * Deletes entries from a DICOM worklist whose compare attribute is older than a fixed age, then
 * publishes an info system event with the count when anything was removed. execute derives the
 * cutoff in subtract, which moves the current time back by maxItemAge and truncates it to an XML
 * date-time without seconds or timezone, and passes it to DicomWorklist.deleteOlderThan. The
 * remaining methods tell the timer service how to schedule the job.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.SimpleTypes;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class SweepJob implements TimerJob {
    private static final long serialVersionUID = 1L;
    private Duration maxItemAge;
    private QName worklistName;
    private String compareAttribute;
    private String ID;

    public SweepJob(QName worklistName, String attributeName, Duration maxItemAge) {
        this.worklistName = worklistName;
        this.compareAttribute = attributeName;
        this.maxItemAge = maxItemAge;
        // The generated ID is what getIdentifier reports to the timer service.
        this.ID = TimerJobIDGenerator.generateID("SWEEP_WORKLIST_");
    }

    public String getDescription() {
        return "Periodically delete obsolote entries of worklist "+worklistName.getLocalPart();
    }

    public void execute() throws EpiBaseException {
        Calendar now = Calendar.getInstance();
        XMLGregorianCalendar datetime = subtract(now, maxItemAge);
        // The event is only published when the returned count is above zero, so runs that delete
        // nothing stay silent.
        int count = DicomWorklist.deleteOlderThan(worklistName, compareAttribute, datetime);
        if (count > 0) {
            String messageStr = "deleted "+count+" items from worklist "+worklistName.getLocalPart();
            // The event service is looked up anew on every run that deleted something.
            EventClient eventClient = ((EventService)ServiceRegistry.getServiceInstance("EventEngine",
                    EventService.class)).getEventClient();
            eventClient.publishEventEnforced(new SystemEvent(EventType.INFO, EventSource.CHANNEL_INSTANCE,
                    EventAction.UNDEFINED, messageStr, null, null));
        }
    }

    /**
     * Modifies the Calendar it is given, so callers must pass a fresh instance as execute does. A
     * unit other than DAY, HOUR or MINUTE leaves the time unchanged, making the cutoff "now".
     * Example: 10:37:45 minus a 2 HOUR duration gives 08:37:00.
     */
    private static XMLGregorianCalendar subtract(Calendar datetime, Duration duration) {
        TimeUnit unit = duration.getUnit();
        int amount = duration.getValue();
        if (unit == TimeUnit.DAY) {
            datetime.add(Calendar.DATE, -amount);
        } else if (unit == TimeUnit.HOUR) {
            datetime.add(Calendar.HOUR, -amount);
        } else if (unit == TimeUnit.MINUTE) {
            datetime.add(Calendar.MINUTE, -amount);
        }
        DatatypeFactory factory = SimpleTypes.getFactory();
        int year = datetime.get(Calendar.YEAR);
        // Calendar months are zero-based, while XML months run 1 to 12.
        int month = datetime.get(Calendar.MONTH) + 1;
        int day = datetime.get(Calendar.DAY_OF_MONTH);
        int hour = datetime.get(Calendar.HOUR_OF_DAY);
        int minute = datetime.get(Calendar.MINUTE);
        // Seconds and milliseconds are fixed to 0 and the timezone is left undefined, so the
        // cutoff is a local time truncated to the minute.
        return factory.newXMLGregorianCalendar(year, month, day, hour, minute, 0, 0,
                DatatypeConstants.FIELD_UNDEFINED);
    }

    public String getIdentifier() {
        return ID;
    }

    public boolean reExecuteOnError() {
        return false;  // don't re-execute
    }

    public boolean isBoundToOriginalNode() {
        return false;  // may be executed on any node
    }

    public boolean isGloballyUniqueTimer() {
        return true;  // only execute once in entire cluster
    }

    public String inferTargetNode() {
        return null;
    }
}
