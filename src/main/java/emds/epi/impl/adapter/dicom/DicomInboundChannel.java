/*
 * Runs a DICOM worklist server (a C-FIND and verification SCP) on dcm4che2, answering queries from
 * entries of a message list. init builds the device, application entity and serializer from the
 * channel configuration, and start completes the setup: it registers the find service on a fresh
 * thread pool, reads the port and AE title from the landscape directory, optionally schedules a
 * sweep job and starts listening. Each query reaches searchDicom, which filters the message list,
 * converts each entry to a DicomObject and keeps those matching the keys, while counters feed
 * getState. init must precede start, and stop undoes start in reverse order.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.timer.SynchronizedTimerJob;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.RootElementDef;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.CFindService;
import org.dcm4che2.net.service.VerificationService;

/**
 * A DICOM input channel that serves as a scp for Worklist messages.
 */
public class DicomInboundChannel implements InboundChannel, LandscapeChangeListener {
  /**
   * Static, so every channel instance writes to the same "emds.runtime.dicom" logger.
   */
  protected static Logger execLogger = Logger.getLogger("emds.runtime.dicom");
  /**
   * The verification capability accepts only implicit VR little endian, while the find capability
   * uses the transfer syntaxes from DicomInboundConfig.NATIVE_TS.
   */
  private static final String [] ONLY_DEF_TS = {UID.ImplicitVRLittleEndian};

  private DicomInboundConfig config;
  private QName name;
  /**
   * Starts empty and only grows through setRequiredQOS; sendNotification uses it both for the
   * event's QoS and for publishing.
   */
  private ChannelQOSLevel qosLevel = new ChannelQOSLevel();
  private EventPublisher publisher;
  // Status info
  private boolean isRunning;
  private Date startedAt;
  /**
   * Counts only searches that finished without an exception; getState reports it and
   * resetAdapterState zeroes it.
   */
  private int queryCount;
  private int returnedItems;
  /**
   * Incremented both for single entries without StructuredValue content and once for each search
   * that throws.
   */
  private int failedItems;
  private String lastError;

  // DICOM connection handling
  private NetworkApplicationEntity ae;
  private NetworkConnection nc;
  private Device device;
  private VerificationService verificationService;
  private CFindService findService;
  private ExecutorService executor;
  private DicomThreadFactory threadFactory;
  private MessageListFactory msgListFactory;

  private QName worklistName;
  private DicomMessageSerializer serializer;
  private PeriodicallyTimer sweepPeriod;
  private Duration maxItemAge;
  /**
   * Non-null only when init found both a sweep period and a maximum item age, and every timer call
   * in start and stop is guarded by that check.
   */
  private SweepJob sweepJob;

  /**
   * Stays null until init or initForTest runs, and searchDicom and resetAdapterState dereference
   * it, so neither may be called earlier.
   */
  private KpiChannelManager kpiManager = null;

  // for testing purposes only
  void initForTest(String aeTitle, QName worklistName, RootElementDef worklistTypeTree, String charset) throws Exception {
    config = new DicomInboundConfig("DummyScenario", 0);
    kpiManager = KpiChannelFactory.getOrInit(config);

    initDevice("DICOMTest");
    ae.setAETitle(aeTitle);
    verificationService = new VerificationService();
    ae.register(verificationService);

    this.worklistName = worklistName;

    MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    msgListFactory = messageStore.getMessageListFactory();
    registerFindService();

    DicomSerializerConfig serializerConfig = new DicomSerializerConfig();
    serializerConfig.setSpecificCharset(charset);
    serializer = new DicomMessageSerializer();
    serializer.initForTest(serializerConfig, worklistTypeTree);
  }

  /**
   * Relies on the executor created by registerFindService in initForTest.
   */
  void startTest(int listenPort) throws IOException {
    nc.setPort(listenPort);
    device.startListening(executor);
  }

  void stopTest() {
    // Returns quietly when initForTest never created a device.
    if ( device == null ) return;
    
    device.stopListening();
    executor.shutdown();
    try {
      // If the pool is still busy after 10 seconds, the method simply moves on; only an interrupt
      // is logged.
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      execLogger.log(Level.SEVERE, "The DICOM thread didn't react after 10 seconds");
    } finally {
      // In a finally block, so the find service is unregistered even when the wait is interrupted.
      ae.unregister(findService);
    }
  }

  /**
   * Rejects a null or blank name, then trims it and links one connection to both the application
   * entity and the device. Port and AE title are left unset until initListener.
   */
  private void initDevice(String deviceName) {
    if (deviceName == null) {
      throw new NullPointerException("DICOM deviceName");
    }
    deviceName = deviceName.trim();
    if (deviceName.length() == 0) {
      throw new IllegalArgumentException("DICOM deviceName is empty.");
    }
    
    nc = new NetworkConnection();
    ae = new NetworkApplicationEntity();
    ae.setNetworkConnection(nc);
    ae.setAssociationAcceptor(true);
    device = new Device(deviceName);
    device.setNetworkApplicationEntity(ae);
    device.setNetworkConnection(nc);

    threadFactory = new DicomThreadFactory(deviceName);
  }

  private void registerFindService() {
    // A new pool is created on each call because stop shuts the previous one down, so a restart
    // through start gets a fresh executor and a fresh find service bound to this channel.
    executor = Executors.newCachedThreadPool(threadFactory);
    findService = new DicomFindService(executor, this);
    ae.register(findService);
    // Slot 0 accepts verification (echo) and slot 1 accepts C-FIND, both as SCP only.
    TransferCapability[] tc = new TransferCapability[2];
    tc[0] = new TransferCapability(verificationService.getSopClass(), ONLY_DEF_TS, TransferCapability.SCP);
    tc[1] = new TransferCapability(findService.getSopClass(), DicomInboundConfig.NATIVE_TS, TransferCapability.SCP);
    ae.setTransferCapability(tc);
  }


  /**
   * Casts to DicomInboundConfig, so any other Channel type fails with a ClassCastException.
   * reConfigure calls this again between stop and start.
   */
  public void init( Channel channelConfig ) throws EpiBaseException {
    this.config = (DicomInboundConfig)channelConfig;
    kpiManager = KpiChannelFactory.getOrInit(channelConfig);
    initDevice(config.getName());

    // The worklist is looked up under the DICOM_NS namespace, so the message list has to be
    // defined there.
    worklistName = new QName(DicomWorklist.DICOM_NS, config.getWorklistName());

    // These are the character sets the application entity declares as supported.
    String[] characterSets = {"ISO IR 6", "ISO_IR 100"};
    ae.setSupportedCharacterSet(characterSets);

    verificationService = new VerificationService();
    ae.register(verificationService);

    serializer = new DicomMessageSerializer();
    serializer.configure(config.getProcessScenarioID(), config.getSerializerConfig());

    sweepPeriod = config.getSweepPeriod();
    maxItemAge = config.getMaxItemAge();
    // Sweeping needs both values: with only one configured, no sweep job exists and start
    // schedules nothing.
    if ((sweepPeriod != null) && (maxItemAge != null)) {
      sweepJob = new SweepJob(worklistName, config.getDeleteAttribute(), maxItemAge);
    }
    else {
      sweepJob = null;
    }

    // Set through a static dcm4che call, so it is not scoped to this channel instance.
    CommandUtils.setIncludeUIDinRSP(true);
  }

  /**
   * Shared by start and onEnvironmentEntryChanged, so a changed landscape entry can update the
   * port and AE title without rebuilding the device. It also caps performed operations at 20.
   */
  private void initListener(DicomServerEntry addressInfo) {
    nc.setPort(addressInfo.getPort());
    ae.setAETitle(addressInfo.getAeTitle());
    ae.setMaxOpsPerformed(20);
  }

  public void setName(QName channelName) {
    this.name = channelName;
  }

  public QName getName() {
    return name;
  }

  public void start() throws EpiBaseException {
    // Calling start again while running is a no-op, so services and timers are not registered
    // twice.
    if ( isRunning ) {
      return;
    }

    registerFindService();

    LandscapeDirectory landscapeDirectory = (LandscapeDirectory)ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    ConnectionFactory connectionFactory = landscapeDirectory.getConnectionFactory(config.getDicomServerRef(), ConnectionFactory.class);
    DicomServerEntry addressInfo = (DicomServerEntry)connectionFactory.getEntry();
    initListener(addressInfo);

    MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    msgListFactory = messageStore.getMessageListFactory();

    TimerService timerService = null;
    if (sweepJob != null) {
      TimerFactory timerFactory = (TimerFactory)ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
      // Looked up only when a sweep job exists; every later use of timerService sits behind the
      // same sweepJob check, so the null initial value is never dereferenced.
      timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
    }

    try {
      if (sweepJob != null) {
        // The sweep job is registered before listening starts so that, if startListening throws,
        // the catch block below can unregister it.
        timerService.registerTimerJob(new SynchronizedTimerJob(sweepJob, config.getReference()), config.getQualifiedName(), sweepPeriod, TimerHelper.createFromChannel(config));
      }
      device.startListening(executor);
      // Set only after the socket is listening, so a failed start leaves the channel marked
      // stopped.
      isRunning = true;
      execLogger.info("Started " + getIdentifyingText() + " listening on port " + nc.getPort());
      startedAt = new Date();

      // Registered last, and stop removes it first, so landscape changes only restart a listener
      // that is actually running.
      landscapeDirectory.registerChangeListener(config.getProcessScenarioID(), this);
    }
    catch ( IOException e ) {
      if (sweepJob != null) {
        try {
          // A failure here is only logged, so the original IOException is the one wrapped and
          // thrown.
          timerService.unRegisterTimerEvent(sweepJob.getIdentifier());
        }
        catch (Exception e2) {
          execLogger.log(Level.SEVERE, "failed to unregister sweep job", e2);
        }
      }
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_start_{0}", new Object[]{getIdentifyingText()}), e, false);
    }
  }

  private final String getIdentifyingText() {
    return "DICOM worklist server " + config.getName();
  }

  public void stop() throws EpiBaseException {
    // Stopping an already stopped channel is a no-op.
    if ( !isRunning ) {
      return;
    }

    LandscapeDirectory landscapeDirectory = (LandscapeDirectory)ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    landscapeDirectory.removeChangeListener(config.getProcessScenarioID(), this);

    // Listening stops before the pool shuts down, so no new associations are handed to an executor
    // that is terminating.
    device.stopListening();
    executor.shutdown();
    try {
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      execLogger.log(Level.WARNING, "Shutdown of DICOM executor service was interrupted", e);
    } finally {
      ae.unregister(findService);
    }
    // Cleared before the sweep job is unregistered; if that call throws, the channel is already
    // marked stopped.
    isRunning = false;

    if (sweepJob != null) {
      TimerFactory timerFactory = (TimerFactory)ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
      TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
      timerService.unRegisterTimerEvent(sweepJob.getIdentifier());
    }
  }

  /**
   * Builds the filter used when the query keys yield none. It can require the scheduled station AE
   * title to equal the caller's, require a procedure step start date of today or later, or both.
   * Null means no filter, and searchDicom then returns every entry.
   */
  private SearchPredicate buildDefaultFilter(String callingAETitle) {
    PropertyPredicate titleFilter = null;
    ComparePredicate dateFilter = null;

    if (config.isDefaultFilterCallingAETitle() && (callingAETitle != null)) {
      titleFilter = new PropertyPredicate(DicomWorklist.PROC_STEP_AE_TITLE, callingAETitle);
    }

    if (config.isDefaultFilterProcedureStepsToday()) {
      GregorianCalendar cal = new GregorianCalendar();
      // Calendar.MONTH is zero-based, hence the +1; zero padding yields yyyyMMdd, so month 3 and
      // day 5 become 03 and 05. Comparing such strings with ">=" orders them like dates.
      String todayString = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
      dateFilter = new ComparePredicate(DicomWorklist.PROC_STEP_START_DATE, ">=", todayString);
    }

    // When both filters exist they are ANDed, otherwise whichever one exists is returned, or null
    // when neither does.
    if (titleFilter == null) {
      return dateFilter;
    }
    if (dateFilter == null) {
      return titleFilter;
    }
    return new CompoundPredicate(titleFilter, CompoundPredicate.AND, dateFilter);
  }

  /**
   * Filters explicit query keys in the message store first and applies the configured defaults
   * only when the keys produce no expression; each converted item is then checked against the keys
   * again. Returns an empty list when the message list is missing and null when the search fails.
   * Each call runs in its own runtime context, which is committed on success, rolled back on error
   * and always closed.
   */
  List<DicomObject> searchDicom(DicomObject keys, String callingAETitle) throws Exception {
    kpiManager.onInvocationStart();
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
    List<DicomObject> result = null;

    try {
      List<MessageListEntry> entries = Collections.emptyList();
      MessageList messageList = msgListFactory.getMessageList(true, worklistName);
      if (messageList != null) {
        SearchPredicate searchFilter = DicomWorklist.buildSearchExpression(keys);
        if (searchFilter == null) {
          searchFilter = buildDefaultFilter(callingAETitle);
        }
        if (searchFilter == null) {
          execLogger.info(LocalizedStringRepository.get("description.get_all_entries_from_dicom_message_list_{0}", new Object[]{worklistName}));
        }
        else {
          execLogger.info(LocalizedStringRepository.get("description.retrieve_entries_from_dicom_message_list_{0}_using_filter_{1}", new Object[]{worklistName, searchFilter}));
        }
        entries = messageList.searchAll(searchFilter);
        execLogger.info(LocalizedStringRepository.get("description.found_{0}_entries_in_dicom_message_list_{1}", new Object[]{entries.size(), worklistName}));
      }
      else {
        String title = LocalizedStringRepository.get("error.failed_to_search_for_dicom_messages");
        execLogger.warning(title + ": " + LocalizedStringRepository.get("error.message_list_{0}_doesn't_exist", new Object[]{worklistName}));
      }

      result = new ArrayList<DicomObject>(entries.size());
      for (MessageListEntry entry : entries) {
        Message message = entry.getMessage();
        StructuredValue structValue = message.getContent(StructuredValue.class);
        // Entries whose content cannot be read as a StructuredValue are counted as failures and
        // skipped instead of aborting the whole query.
        if (structValue == null) {
          failedItems++;
          lastError = "Message doesn't support dicom serialization";
          continue;
        }

        DicomObject worklistItem;
        try {
          worklistItem = serializer.toDicom(structValue);
        } finally {
          // The structured value is closed even when conversion throws; such an exception reaches
          // the outer catch and discards the whole result.
          ResourceHelper.close(structValue);
        }
        // Only items matching the original keys are counted and returned, because the store filter
        // may be coarser than the keys.
        if (worklistItem.matches(keys, true)) {
          returnedItems++;
          result.add(worklistItem);
        }
      }
      queryCount++;
      contextHandle.commit();
      kpiManager.onInvocationOk();
    }
    catch (Exception e) {
      // A null result tells the caller the search failed. returnedItems may already include items
      // from this failed search.
      result = null;
      failedItems++;
      String errMsg = LocalizedStringRepository.get("error.failed_to_search_for_dicom_messages");
      execLogger.log(Level.SEVERE, errMsg, e);
      String errorMsg = e.getLocalizedMessage();
      // Exceptions without a message fall back to the generic localized failure text, so lastError
      // is still set.
      if (errorMsg == null) {
        errorMsg = errMsg;
      }
      setLastError(errorMsg);
      contextHandle.rollback();
      kpiManager.onInvocationErr();
    }
    finally {
      contextHandle.close();
    }

    return result;
  }

  void sendNotification(Association as, int pcid, DicomObject cmd, DicomObject keys) {
    // Does nothing unless notifications are enabled. Otherwise it needs a publisher from
    // assignEventPublisher and publishes an event carrying the caller's AE title as "CallingAET".
    if (!config.isSendNotification()) {
      return;
    }
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
    try {
      FiredEvent queryReceived = new FiredEvent(this.getName(), qosLevel.getQos(), config.getReference());
      queryReceived.getEventProperties().setVariable("CallingAET", as.getCallingAET());
      publisher.publishEvent(queryReceived, qosLevel);
      contextHandle.commit();
    }
    catch (EpiBaseException e) {
      // Only EpiBaseException is caught here and rolled back; other exceptions propagate after the
      // context is closed.
      contextHandle.rollback();
      execLogger.log(Level.SEVERE, "failed to send DICOM event notification", e);
    }
    finally {
      contextHandle.close();
    }
  }

  void setLastError(String errorMessage) {
    lastError = errorMessage;
  }

  String getLastError() {
    return lastError;
  }
  
  public AdapterState getState() {
    AdapterState adapterState = new AdapterState();
    AdapterDetailList details = new AdapterDetailList();
    // 1 = running, 0 = stopped
    adapterState.setAdapterState(isRunning ? 1 : 0);
    // A stopped channel reports no counters, start time or last error, even if they still hold
    // values.
    if (isRunning) {
      details.addAdapterDetail("Info", "Start time", startedAt);
      details.addAdapterDetail("Info", "Number of created threads", threadFactory.getCreatedThreads());
      details.addAdapterDetail("Info", "Queries received", queryCount);
      details.addAdapterDetail("Info", "Returned items", returnedItems);
      details.addAdapterDetail("Info", "Serializer failures", failedItems);
      if (lastError != null) {
        adapterState.setLastError(lastError);
      }
    }
    adapterState.setDetailInfo(details.getData());
    return adapterState;
  }

  /**
   * Resets the counters and the KPI channel but leaves startedAt unchanged.
   */
  public void resetAdapterState() {
    lastError = null;
    queryCount = 0;
    returnedItems = 0;
    failedItems = 0;
    kpiManager.onResetChannel();
  }
  
  public void reConfigure(Channel config) throws EpiBaseException {
    // A stopped channel ignores the new configuration, because init runs only inside this restart
    // path.
    if (!isRunning) return;
    stop();
    init(config);
    start();
  }

  public boolean isInteresting(Reference<EnvironmentEntry> entryRef) {
    // The channel reacts only to changes of the DICOM server entry its configuration references.
    return entryRef.equals( config.getDicomServerRef() );
  }

  public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
    if ( !isRunning ) {
      return;
    }

    // Reuses the existing executor and find service; only the port, AE title and socket are
    // renewed.
    device.stopListening();
    try {
      initListener( (DicomServerEntry)environmentEntry );
      device.startListening( executor );
    } catch (IOException e) {
      // After a failed restart the channel is stopped, which also releases what start() registered.
      execLogger.log(Level.SEVERE, "failed to restart " + getIdentifyingText(), e);
      try {
        stop();
      } catch (EpiBaseException e2) {
        execLogger.log(Level.SEVERE, "failed to stop " + getIdentifyingText(), e2);
      }
    }
  }

  public void assignEventPublisher(EventPublisher publisher) {
    this.publisher = publisher;
  }

  public void setRequiredQOS(ChannelQOSLevel qosLevel) {
    // Requirements are merged into the existing level rather than replacing it, so calls
    // accumulate.
    this.qosLevel.combine(qosLevel);
  }

  /**
   * Left empty, so response messages have no effect on this channel.
   */
  public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {
  }

  /**
   * Registers the timer timing whenever a sweep period is configured, even without a maximum item
   * age. In that case no sweep job is ever scheduled against it.
   */
  public static void onDeploy( Channel channel ) throws EpiBaseException {
    DicomInboundConfig config = (DicomInboundConfig)channel;

    PeriodicallyTimer sweepPeriod = config.getSweepPeriod();
    if ( sweepPeriod == null ) {
      return;
    }

    TimerFactory timerFactory = (TimerFactory)ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    timerFactory.registerTiming(TimerHelper.createFromChannel(channel), sweepPeriod);
  }

  public static void onUnDeploy( Channel channel ) throws EpiBaseException {
    DicomInboundConfig config = (DicomInboundConfig)channel;

    PeriodicallyTimer sweepPeriod = config.getSweepPeriod();
    if ( sweepPeriod == null ) {
      return;
    }

    TimerFactory timerFactory = (TimerFactory)ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    // The timing is removed by the channel's qualified name.
    timerFactory.removeTiming(channel.getQualifiedName());
  }

  /**
   * Redeployment needs no timer changes, so this is left empty.
   */
  public static void onReDeploy( Channel channel ) throws EpiBaseException {
  }
}
