/*
 * Stores DICOM modality worklist items as messages in named message lists of the MessageStore
 * service, and finds, replaces and deletes them by property predicates. extractProperties reads a
 * structured worklist message into a flat map of string properties. addMessage and
 * addOrReplaceMessage store that map on the list entry, together with CREATEDAT and CHANGEDAT
 * stamps. Searches start from such a map, from parallel name/value arrays or from the keys of an
 * incoming DICOM query. buildSearchPredicate turns each value into a predicate using DICOM
 * matching rules (date ranges, a trailing wildcard, a lowercased patient name), and the results
 * are joined with AND. Each property name is at once a DICOM dictionary keyword, a child element
 * name in the message and a stored property key, so all three must agree.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.RangePredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StartsWithPredicate;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseFunctions;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.VR;

public class DicomWorklist {

    /**
     * Logs the delete condition of deleteOlderThan at config level and the number of deleted items
     * at info level.
     */
    protected static final Logger execLogger = Logger.getLogger("emds.runtime.dicom");
//--- fixed names ----------------------------------------------------------------------------------
    public static final String DEFAULT_DICOM_WORKLIST_NAME = "ModalityWorklist01";
    public static final String DICOM_NS = "orch:dicom";
    /**
     * Resolves the keyword constants below to DICOM tags on the query-key path, so each keyword
     * used there must be a dictionary name.
     */
    static ElementDictionary dict = ElementDictionary.getDictionary();
    /**
     * Each of these names is used three ways: as a DICOM keyword, as the local name of a child
     * element in the worklist message, and as the key under which the value is stored on the list
     * entry.
     */
    public static final String ACCESSION_NUMBER = "AccessionNumber";
    public static final String PAT_ID = "PatientID";
    public static final String PAT_NAME = "PatientName";
    public static final String PAT_BIRTH_DATE = "PatientBirthDate";
    public static final String PROC_STEP_SEQ = "ScheduledProcedureStepSequence";
    public static final String PROC_STEP_START_DATE = "ScheduledProcedureStepStartDate";
    public static final String PROC_STEP_START_TIME = "ScheduledProcedureStepStartTime";
    public static final String PROC_STEP_AE_TITLE = "ScheduledStationAETitle";
    public static final String PROC_STEP_MODALITY = "Modality";
    /**
     * These two entry properties are not read from the message. They are 14-digit timestamps set
     * by addMessage and addOrReplaceMessage, and deleteOlderThan compares CHANGEDAT by default.
     */
    public static final String CREATED_AT = "CREATEDAT";
    public static final String CHANGED_AT = "CHANGEDAT";
    /**
     * Default match keys. A leading '>' marks an attribute found in the first
     * ScheduledProcedureStepSequence item rather than at the top level, and each consumer strips
     * it before using the name. addOrReplaceMessage falls back to this list when keyNames is null,
     * so two items agreeing on every key value they both carry replace each other.
     */
    public static String[] defaultSearchProperties = {
        ACCESSION_NUMBER,
        PAT_ID,
        PAT_NAME,
        PAT_BIRTH_DATE,
        ">" + PROC_STEP_START_DATE,
        ">" + PROC_STEP_AE_TITLE,
        ">" + PROC_STEP_MODALITY
    };
    /**
     * Separates range bounds, but only for the four date properties named in buildSearchPredicate.
     */
    private static final char RANGE_CHAR = '-';
    /**
     * extractProperties accepts a root element whose namespace starts with this prefix or whose
     * local name is ModalityWorklistItem.
     */
    public static final String dicomNamespacePrefix = "http://emds.de/DICOM/";

    /**
     * Builds the predicate for an incoming DICOM query from its keys, considering only
     * defaultSearchProperties. A '>' name is looked up in the first item of the keys'
     * ScheduledProcedureStepSequence; when that sequence is absent the value stays null and the
     * name is skipped. Each non-null value goes through buildSearchPredicate and the results are
     * joined with AND from left to right. A null result means the query constrains nothing.
     */
    static SearchPredicate buildSearchExpression(DicomObject keys) {
        int pstag = dict.tagForName(PROC_STEP_SEQ);
        DicomElement seq = keys.get(pstag);
        DicomObject schedProcStep = seq != null ? seq.getDicomObject() : null;
        SearchPredicate result = null;
        for (String propertyName : defaultSearchProperties) {
            String value = null;
            VR vr = null;
            if (propertyName.charAt(0) == '>') {
                if (schedProcStep != null) {
                    propertyName = propertyName.substring(1);
                    int tag = dict.tagForName(propertyName);
                    vr = schedProcStep.vrOf(tag);
                    value = schedProcStep.getString(tag);
                }
            } else {
                int tag = dict.tagForName(propertyName);
                vr = keys.vrOf(tag);
                value = keys.getString(tag);
            }
            if (value != null) {
                // A DA value longer than 8 chars is cut to its first 8 unless it holds a '-'. So
                // the ranges "YYYYMMDD-YYYYMMDD" and "-YYYYMMDD" reach buildSearchPredicate whole,
                // while a 14-digit value becomes its 8-digit date.
                if (vr == VR.DA && value.length() > 8) { // date range
                    if (value.indexOf(RANGE_CHAR) < 0) {
                        value = value.substring(0, 8); // only first 8 chars are allowed
                    }
                }
                SearchPredicate comparePredicate = buildSearchPredicate(propertyName,
                        value);
                if (comparePredicate != null) {
                    if (result != null) {
                        result = new CompoundPredicate(
                                result,
                                CompoundPredicate.AND,
                                comparePredicate);
                    } else {
                        result = comparePredicate;
                    }
                }
            }

        }
        return result;
    }

    /**
     * Formats the calendar as the 8-digit DICOM DA form YYYYMMDD, so month 3 and day 9 become 03
     * and 09. Any time of day or zone is dropped.
     */
    public static String toDicomDate(XMLGregorianCalendar date) {
        return String.format("%04d%02d%02d",
                date.getYear(),
                date.getMonth(),
                date.getDay());
    }

    /**
     * Formats year through second as the 14-digit YYYYMMDDhhmmss form stored in CREATEDAT and
     * CHANGEDAT. Fractional seconds and the time zone are dropped.
     */
    public static String toDicomDateTime(XMLGregorianCalendar dateTime) {
        return String.format("%04d%02d%02d%02d%02d%02d",
                dateTime.getYear(),
                dateTime.getMonth(),
                dateTime.getDay(),
                dateTime.getHour(),
                dateTime.getMinute(),
                dateTime.getSecond());
    }

    /**
     * Reads the worklist fields of a structured message into a new map keyed by the property-name
     * constants. Station AE title, modality and start date come from the first
     * ScheduledProcedureStepSequence child; patient ID, name, birth date and accession number come
     * from the root. AE title, start date and at least one of patient ID or name are required, or
     * a ConfigurationException is thrown. Absent optional fields are left out of the map. Dates
     * become 8-digit strings, and the patient name is lowercased to line up with the lowercased
     * values that buildSearchPredicate produces.
     */
    public static Map<String, String> extractProperties(Message message) throws EpiBaseException {
        String aeTitle = null;
        String modality = null;
        XMLGregorianCalendar startDate = null;
        String patientId = null;
        String patientName = null;
        XMLGregorianCalendar patientBirthDate = null;
        String accessionNumber = null;
        // The structured value is closed in the finally block below, so every node read must
        // happen inside the try.
        StructuredValue structValue = message.getContent(StructuredValue.class);
        if (structValue == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.message_is_no_structured_message"));
        }
        try {
            StructuredNode rootNode = structValue.getRoot();
            QName typeName = rootNode.getName();
            String messageNamespace = typeName.getNamespaceURI();
            // A message is rejected only when both tests fail: its namespace lacks the DICOM
            // prefix and its root is not named ModalityWorklistItem. The namespace found here
            // qualifies every child name read below.
            if (!messageNamespace.startsWith(dicomNamespacePrefix) && !typeName.getLocalPart().equals("ModalityWorklistItem")) {
                throw new ConfigurationException(
                        LocalizedStringRepository.get(
                                "exception.message_is_no_dicom_worklist_item"));
            }
            {
                // Only the first ScheduledProcedureStepSequence child is read. The iterator is
                // closed on the throwing paths as well as the normal one.
                NodeIterator it = rootNode.selectChildren(
                        new QName(messageNamespace,
                        PROC_STEP_SEQ));
                if (!it.hasNext()) {
                    it.close();
                    throw new ConfigurationException(
                            LocalizedStringRepository.get(
                                    "exception.message_has_no_{0}", PROC_STEP_SEQ));

                }
                try {
                    StructuredNode procStepNode = it.next();
                    aeTitle = procStepNode.getChildValue(new QName(messageNamespace, PROC_STEP_AE_TITLE),
                            SimpleTypes.STRING, null);
                    modality = procStepNode.getChildValue(new QName(messageNamespace, PROC_STEP_MODALITY),
                            SimpleTypes.STRING, null);
                    startDate = procStepNode.getChildValue(new QName(messageNamespace, PROC_STEP_START_DATE),
                            SimpleTypes.DATE, null);
                } finally {
                    it.close();
                }
            }
            patientId = rootNode.getChildValue(new QName(messageNamespace, PAT_ID),
                    SimpleTypes.STRING, null);
            patientName = rootNode.getChildValue(new QName(messageNamespace, PAT_NAME),
                    SimpleTypes.STRING, null);
            patientBirthDate = rootNode.getChildValue(new QName(messageNamespace, PAT_BIRTH_DATE),
                    SimpleTypes.DATE, null);
            accessionNumber = rootNode.getChildValue(new QName(messageNamespace, ACCESSION_NUMBER),
                    SimpleTypes.STRING, null);
        } catch (EpiBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new TechnicalException(
                    LocalizedStringRepository.get(
                            "exception.failed_inspect_dicom_worklist_message"), e,
                    false);
        } finally {
            ResourceHelper.close(structValue);
        }
        // The required-field checks run after the structured value is closed, since they use only
        // the extracted locals.
        if (aeTitle == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.missing_attribute_{0}",
                            PROC_STEP_AE_TITLE));

        }
        if (startDate == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.missing_attribute_{0}",
                            PROC_STEP_START_DATE));
        }
        if (patientId == null && patientName == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.missing_patient_data"));
        }
        // Callers add CREATEDAT and CHANGEDAT to this fresh map before storing it.
        Map<String, String> messageprops = new HashMap<>();
        messageprops.put(PROC_STEP_AE_TITLE, aeTitle);
        if (modality != null) {
            messageprops.put(PROC_STEP_MODALITY, modality);
        }
        messageprops.put(PROC_STEP_START_DATE, toDicomDate(startDate));
        if (patientId != null) {
            messageprops.put(PAT_ID, patientId);
        }
        if (patientName != null) {
            messageprops.put(PAT_NAME, patientName.toLowerCase()); // case insensitive
        }
        if (patientBirthDate != null) {
            messageprops.put(PAT_BIRTH_DATE, toDicomDate(patientBirthDate));
        }
        if (accessionNumber != null) {
            messageprops.put(ACCESSION_NUMBER, accessionNumber);
        }
        return messageprops;
    }

    /**
     * Appends a message to the named list without checking for existing matches, creating the list
     * when the factory returns none. CREATEDAT and CHANGEDAT both get the given timestamp, or the
     * current time when created is null. The list is created before the message is inspected, so a
     * message that fails extractProperties can still leave a new, empty list behind.
     */
    public static void addMessage(QName messageListName, Message message, XMLGregorianCalendar created) throws EpiBaseException {
        if (message == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.addmessage:_parameter_[item]_is_not_set"));

        }
        // Each public operation looks up the MessageStore again through the ServiceRegistry, and
        // this class caches nothing.
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList messageList =
                msgListFactory.getMessageList(true, messageListName);
        if (messageList == null) {
            messageList = msgListFactory.createMessageList(true, messageListName);
        }
        Map<String, String> entryProps = extractProperties(message);
        if (created == null) {
            created = BaseFunctions.getCurrentDateTime();
        }
        final String createdAt = toDicomDateTime(created);
        entryProps.put(CREATED_AT, createdAt); // default the same
        entryProps.put(CHANGED_AT, createdAt);
        messageList.add(message, entryProps);
    }

    /**
     * Maps one DICOM matching value to a predicate, or returns null so that the property adds no
     * constraint. "" or a value containing '\' gives null. For a date property, "A-B" gives a
     * range, "A-" gives >= A, and "-B" gives <= B; elsewhere '-' is part of the value. A trailing
     * '*' or '?' gives starts-with on the part before it.
     */
    private static SearchPredicate buildSearchPredicate(String propertyName, String value) {
        int vlen = value.length();
        if (vlen == 0) {
            return null;
        }
        // Only these four names count as dates; for any other property '-' is an ordinary
        // character.
        boolean isDate = propertyName.equals(PROC_STEP_START_DATE) || propertyName.equals(PAT_BIRTH_DATE)
                || propertyName.equals(CREATED_AT) || propertyName.equals(CHANGED_AT);
        boolean rangeMatching = false;
        boolean initialStringMaching = false;
        int cpos = -1;
        // The scan is a single pass, and a wildcard must be the last character: any character
        // after it returns null on the next iteration. So 'AB*C' adds no constraint while 'AB*'
        // becomes starts-with 'AB', and '?' cuts the value just as '*' does.
        for (int idx = 0; idx < vlen; idx++) {
            if (initialStringMaching) {
                return null;
            }
            char ch = value.charAt(idx);
            // cpos keeps the position of the last '-' seen, so the value is split at the final
            // separator.
            if (ch == RANGE_CHAR && isDate) {
                rangeMatching = true;
                cpos = idx;

            }
            if (ch == '\\') { // multiple values are not supported
                return null;
            }
            if (ch == '*' || ch == '?') {
                initialStringMaching = true;
                cpos = idx;
            }
        }
        // Tracing 8-digit dates D1 and D2: 'D1-D2' has length 17 and cpos 8, giving
        // RangePredicate(D1, name, D2). 'D1-' has cpos 8, which equals vlen-1, giving >= D1. '-D2'
        // has cpos 0, giving <= D2.
        if (rangeMatching) {
            if (cpos > 0) { // normal range
                if (cpos < vlen - 1) {
                    return new RangePredicate(
                            value.substring(0, cpos),
                            propertyName,
                            value.substring(cpos + 1));

                } else {
                    return new ComparePredicate(
                            propertyName,
                            ">=",
                            value.substring(0, cpos));

                }
            } else {  //lower limit is open
                return new ComparePredicate(
                        propertyName,
                        "<=",
                        value.substring(1));


            }
        }
        // The wildcard position ends the prefix, so 'Smi*' on PatientName becomes starts-with
        // 'smi'. A range found above takes precedence over this branch.
        if (initialStringMaching) {
            String prefix = value.substring(0, cpos);
            if (propertyName.equals(PAT_NAME)) {
                prefix = prefix.toLowerCase(); // case insensitive
            }
            return new StartsWithPredicate(propertyName, prefix);

        }
        // Without a range or wildcard the whole value must match exactly. Patient names are
        // lowercased to meet the lowercased names stored by extractProperties.
        if (propertyName.equals(PAT_NAME)) {
            value = value.toLowerCase(); // case insensitive
        }
        return new PropertyPredicate(propertyName, value);
    }

    /**
     * Builds the match predicate from an item's own extracted properties, skipping any name whose
     * property is absent from the map. Each new predicate becomes the left operand, so the last
     * matched name ends up outermost, the reverse of the other two builders. Used by
     * addOrReplaceMessage and searchMessage.
     */
    private static SearchPredicate buildSearchExpression(
            Map<String, String> messageProperties,
            String[] searchProperties) {
        SearchPredicate result = null;
        for (String propertyName : searchProperties) {
            if (propertyName.charAt(0) == '>') {
                propertyName = propertyName.substring(1);
            }
            String value = messageProperties.get(propertyName);
            if (value != null) {
                SearchPredicate comparePredicate = buildSearchPredicate(propertyName,
                        value);
                if (comparePredicate != null) {
                    if (result != null) {
                        result = new CompoundPredicate(
                                comparePredicate,
                                CompoundPredicate.AND,
                                result);
                    } else {
                        result = comparePredicate;
                    }


                }
            }
        }
        return result;
    }

    /**
     * Builds a predicate from parallel arrays, pairing names and values by position. searchValues
     * needs at least as many entries as searchProperties and no null entry, since
     * buildSearchPredicate reads each value's length. Values that add no constraint, such as '' or
     * multi-valued ones, are dropped, and null is returned when all of them are.
     */
    public static SearchPredicate buildSearchExpression(
            String[] searchProperties,
            String[] searchValues) {
        SearchPredicate result = null;
        int index = 0;
        for (String propertyName : searchProperties) {
            if (propertyName.charAt(0) == '>') {
                propertyName = propertyName.substring(1);
            }
            String value = searchValues[index];
            SearchPredicate comparePredicate = buildSearchPredicate(propertyName,
                    value);
            if (comparePredicate != null) {
                if (result != null) {
                    result = new CompoundPredicate(
                            result,
                            CompoundPredicate.AND,
                            comparePredicate);


                } else {
                    result = comparePredicate;
                }
            }
            index++;


        }
        return result;
    }

    /**
     * Finds the entries that match the given message on the named key properties. keyNames must be
     * non-empty or a ConfigurationException is thrown, and the message must pass
     * extractProperties.
     */
    public static List<MessageListEntry> searchMessage(
            QName messageListName, Message message, String[] keyNames) throws EpiBaseException {
        if (keyNames == null || keyNames.length == 0) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.no_valid_search_properties_for_dicom_search"));

        }
        Map<String, String> entryProps = extractProperties(message);
        SearchPredicate searchPredicate = buildSearchExpression(
                entryProps,
                keyNames == null ? defaultSearchProperties : keyNames);
        return search(messageListName, searchPredicate);
    }

    /**
     * When no value yields a constraint, this throws a ConfigurationException instead of searching
     * the list.
     */
    public static List<MessageListEntry> search(
            QName messageListName, String[] keyNames, String[] searchValues) throws EpiBaseException {
        SearchPredicate searchPredicate = buildSearchExpression(
                keyNames,
                searchValues);
        if (searchPredicate == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.no_valid_search_properties_for_dicom_search"));
        }
        return search(messageListName, searchPredicate);
    }

    /**
     * Copies the messages of the matching entries into a new anonymous list in search order; the
     * entry properties are not carried over.
     */
    public static MessageList searchFor(
            QName messageListName, String[] keyNames, String[] searchValues) throws EpiBaseException {
        List<MessageListEntry> entries = search(
                messageListName, keyNames, searchValues);
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList result = msgListFactory.createAnonymousMessageList();
        for (MessageListEntry entry : entries) {
            result.add(entry.getMessage());
        }
        return result;
    }

    /**
     * Returns the message of the first matching entry, or null when nothing matches or the list
     * does not exist. Which entry is first depends on the order searchAll returns.
     */
    public static Message getMessageFor(
            QName messageListName, String[] keyNames, String[] searchValues) throws EpiBaseException {
        List<MessageListEntry> entries = search(
                messageListName, keyNames, searchValues);
        if (entries.isEmpty()) {
            return null;
        }
        return entries.get(0).getMessage();
    }

    /**
     * Looks up the list without creating it, so a missing list yields an empty immutable list
     * rather than an exception.
     */
    public static List<MessageListEntry> search(QName messageListName, SearchPredicate searchPredicate) throws EpiBaseException {
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList messageList =
                msgListFactory.getMessageList(true, messageListName);
        if (messageList == null) {
            return Collections.emptyList();
        }
        return messageList.searchAll(searchPredicate);
    }

    /**
     * Deletes every entry matching the name/value arrays and returns how many were deleted. A
     * missing list returns 0 before the arguments are checked, so unusable search values raise a
     * ConfigurationException only when the list exists.
     */
    public static int delete(
            QName messageListName, String[] keyNames, String[] searchValues) throws EpiBaseException {
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList messageList =
                msgListFactory.getMessageList(true, messageListName);
        if (messageList == null) {
            return 0;
        }
        SearchPredicate searchPredicate = buildSearchExpression(
                keyNames,
                searchValues);
        if (searchPredicate == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.no_valid_search_properties_for_dicom_delete"));
        }
        int count = 0;
        List<MessageListEntry> entries = messageList.searchAll(searchPredicate);
        for (MessageListEntry existing : entries) {
            existing.delete();
            count++;
        }
        return count;
    }
    
    /**
     * Removes entries whose CHANGEDAT falls before the given time, that is, items neither added
     * nor replaced since then.
     */
    public static int deleteOlderThan(QName messageListName, XMLGregorianCalendar datetime) throws EpiBaseException {
        return deleteOlderThan(messageListName, CHANGED_AT, datetime);
    }
    
    /**
     * Deletes entries whose named stored attribute is less than the 14-digit form of datetime, the
     * same format written into CREATEDAT and CHANGEDAT. A missing list returns 0 before the null
     * checks on attributeName and datetime run.
     */
    public static int deleteOlderThan(
            QName messageListName, String attributeName, XMLGregorianCalendar datetime) throws EpiBaseException {
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList messageList =
                msgListFactory.getMessageList(true, messageListName);
        if (messageList == null) {
            return 0;
        }
        if (attributeName == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.deleteolderthan:_missing_attribute_name"));
        }
        if (datetime == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.deleteolderthan:_missing_datetime_value"));
        }
        String maxCreated = toDicomDateTime(datetime);
        int count = 0;
        ComparePredicate searchPredicate = new ComparePredicate (attributeName, "<", maxCreated);
        execLogger.config("delete from worklist " + messageListName.getLocalPart() + " where " + searchPredicate);
        List<MessageListEntry> entries = messageList.searchAll(searchPredicate);
        for (MessageListEntry existing : entries) {
            existing.delete();
            count++;
        }
        if (count > 0) {
            execLogger.info("deleted " + count + " items from worklist " + messageListName.getLocalPart());
        }
        return count;
    }

    /**
     * Stores a message after deleting every existing entry that matches it on keyNames, or on the
     * default keys when keyNames is null. The CREATEDAT of a deleted match is carried into the new
     * entry, so an item keeps its first creation time across replacements; with several matches,
     * the last one read wins. CHANGEDAT is the given time or the current time. When the key values
     * yield no predicate, nothing is deleted and the message is simply added.
     */
    public static void addOrReplaceMessage(QName messageListName, Message message, String[] keyNames, XMLGregorianCalendar changed) throws EpiBaseException {
        if (message == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get(
                            "exception.addorreplacemessage:_parameter_[item]_is_not_set"));

        }
        // Extraction runs before any lookup, so a malformed message throws before the store is
        // touched.
        Map<String, String> entryProps = extractProperties(message);
        String createdAt = null;
        MessageStore messageStore =
                (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory msgListFactory =
                messageStore.getMessageListFactory();
        MessageList messageList =
                msgListFactory.getMessageList(true, messageListName);
        if (messageList != null) {
            SearchPredicate searchPredicate = buildSearchExpression(
                    entryProps,
                    keyNames == null ? defaultSearchProperties : keyNames);
            if (searchPredicate != null) {
                List<MessageListEntry> entries = messageList.searchAll(searchPredicate);
                for (MessageListEntry existing : entries) {
                    Map<String, String> oldProps = existing.getProperties(); // keep created-at date
                    createdAt = oldProps.get(CREATED_AT);
                    existing.delete();
                }
            }
        } else {
            // A newly created list holds no entries, so no search for duplicates is needed.
            messageList = msgListFactory.createMessageList(true, messageListName);
        }
        if ( changed == null) {
            changed = BaseFunctions.getCurrentDateTime();
        }
        String changedAt = toDicomDateTime(changed);
        // When no earlier entry supplied a creation time, a new item gets created equal to
        // changed, as in addMessage.
        if (createdAt == null) {
            createdAt = changedAt;
        }
        entryProps.put(CHANGED_AT, changedAt);
        entryProps.put(CREATED_AT, createdAt); 
        messageList.add(message, entryProps);
    }
}
