/*
 * Configuration model of a DICOM inbound channel: server reference, worklist name, parser and
 * serializer sub-configurations, accepted transfer syntaxes, delete-job settings and default
 * client filter flags. The constructor prepares both sub-configurations with their serializer type
 * names, so a new instance is usable without further setup. getReferenceElements adds the server
 * reference and whatever references the sub-configurations report, and copyState transfers this
 * state into another instance of this class.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.Duration;
import emds.util.LogHelper;

import java.util.List;

import org.dcm4che2.data.UID;

public class DicomInboundConfig extends Channel {
    /**
     * dcm4che transfer syntax UIDs; NATIVE_LE_TS lists only the little-endian ones, NATIVE_TS adds
     * explicit big endian.
     */
    static final String[] NATIVE_LE_TS = {UID.ExplicitVRLittleEndian,
            UID.ImplicitVRLittleEndian};

    static final String[] NATIVE_TS = {UID.ExplicitVRLittleEndian, UID.ExplicitVRBigEndian,
            UID.ImplicitVRLittleEndian};

    private Reference<DicomServerEntry> dicomServerRef;

    private DicomParserConfig parserConfig;

    private DicomSerializerConfig serializerConfig;

    private String worklistName;

    /**
     * Starts as the shared NATIVE_TS array; copyState gives each copy its own array via clone().
     */
    private String[] transferSyntaxes = NATIVE_TS;

    private boolean sendNotification;

    /**
     * The sweep timer, maxItemAge and deleteAttribute describe the delete job; the editor treats a
     * non-null maxItemAge as the job being active.
     */
    private PeriodicallyTimer sweepPeriod;

    private Duration maxItemAge;

    /**
     * Holds the text of the worklist attribute chosen in the editor's attribute combo, or null
     * when the delete job is off.
     */
    private String deleteAttribute;

    private boolean defaultFilterCallingAETitle;

    private boolean defaultFilterProcedureStepsToday;

    /**
     * Presets the default worklist name and creates both sub-configurations: the parser as
     * "in.dicom", the serializer as "out.dicom" with a fixed specific character set.
     */
    public DicomInboundConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
        worklistName = DicomWorklist.DEFAULT_DICOM_WORKLIST_NAME;
        parserConfig = new DicomParserConfig();
        parserConfig.setSerializerTypeName("in.dicom");

        serializerConfig = new DicomSerializerConfig();
        serializerConfig.setSerializerTypeName("out.dicom");
        serializerConfig.setSpecificCharset("ISO_IR 100");
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario,
            List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // Each part is reported only when present, so a channel without a server or
        // sub-configuration adds nothing for it.
        if (dicomServerRef != null) {
            referenceList.add(dicomServerRef);
        }
        if (parserConfig != null) {
            parserConfig.getReferenceElements(scenario, referenceList);
        }
        if (serializerConfig != null) {
            serializerConfig.getReferenceElements(scenario, referenceList);
        }
    }

    public boolean supportsCopy() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyState(ProcessScenario scenario, Channel target)
            throws EpiBaseException {
        // The target must be a DicomInboundConfig; anything else fails on this cast before any
        // state is copied.
        DicomInboundConfig targetConfig = (DicomInboundConfig) target;
        super.copyState(scenario, targetConfig);

        // The server reference object is shared with the target, while sub-configurations,
        // transfer syntaxes, timer and age receive their own copies.
        targetConfig.dicomServerRef = dicomServerRef;
        // When the source has no sub-configuration, the target keeps the one its constructor
        // created.
        if (parserConfig != null) {
            targetConfig.parserConfig = parserConfig.clone();
        }

        if (serializerConfig != null) {
            targetConfig.serializerConfig = serializerConfig.clone();
        }

        targetConfig.worklistName = worklistName;
        targetConfig.transferSyntaxes = transferSyntaxes.clone();
        targetConfig.sendNotification = sendNotification;
        // sweepPeriod is always replaced, with null when the source has none or cloning fails.
        targetConfig.sweepPeriod = cloneTiming();

        // A null age leaves the target's existing maxItemAge untouched.
        if (maxItemAge != null) {
            targetConfig.maxItemAge = new Duration(maxItemAge);
        }

        targetConfig.deleteAttribute = deleteAttribute;
        targetConfig.defaultFilterCallingAETitle = defaultFilterCallingAETitle;
        targetConfig.defaultFilterProcedureStepsToday = defaultFilterProcedureStepsToday;
    }

    /**
     * A clone failure is logged and yields null instead of propagating to copyState.
     */
    private PeriodicallyTimer cloneTiming() {
        try {
            if (sweepPeriod == null) {
                return null;
            }
            return sweepPeriod.clone();
        } catch (CloneNotSupportedException e) {
            LogHelper.logError("Failed to clone timer", e);
            return null;
        }
    }

    public DicomParserConfig getParserConfig() {
        return parserConfig;
    }

    public DicomSerializerConfig getSerializerConfig() {
        return serializerConfig;
    }

    public Reference<DicomServerEntry> getDicomServerRef() {
        return dicomServerRef;
    }

    public void setDicomServerRef(Reference<DicomServerEntry> dicomServerRef) {
        this.dicomServerRef = dicomServerRef;
    }

    public String getWorklistName() {
        return worklistName;
    }

    public void setWorklistName(String worklistName) {
        this.worklistName = worklistName;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes;
    }

    public void setTransferSyntaxes(String[] transferSyntaxes) {
        this.transferSyntaxes = transferSyntaxes;
    }

    public boolean isSendNotification() {
        return sendNotification;
    }

    public PeriodicallyTimer getSweepPeriod() {
        return sweepPeriod;
    }

    public void setSweepPeriod(PeriodicallyTimer sweepPeriod) {
        this.sweepPeriod = sweepPeriod;
    }

    public Duration getMaxItemAge() {
        return maxItemAge;
    }

    public void setMaxItemAge(Duration maxItemAge) {
        this.maxItemAge = maxItemAge;
    }

    public String getDeleteAttribute() {
        return deleteAttribute;
    }

    public void setDeleteAttribute(String deleteAttribute) {
        this.deleteAttribute = deleteAttribute;
    }

    public boolean isDefaultFilterCallingAETitle() {
        return defaultFilterCallingAETitle;
    }

    public void setDefaultFilterCallingAETitle(boolean filterForCallingAETitle) {
        this.defaultFilterCallingAETitle = filterForCallingAETitle;
    }
    
    public boolean isDefaultFilterProcedureStepsToday() {
        return defaultFilterProcedureStepsToday;
    }
    
    public void setDefaultFilterProcedureStepsToday(boolean filterForToday) {
        this.defaultFilterProcedureStepsToday = filterForToday;
    }

}
