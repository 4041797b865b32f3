/*
 * Manual harness that runs a DICOM inbound channel against a small worklist. main first calls
 * DicomWorklist.buildSearchExpression with a closed date range, open-ended ranges and a wildcard,
 * then runs initServices, then creates the tester, whose field initializers already request the
 * MessageStore service. The constructor loads the worklist type tree from an XSD and adds five
 * mapped work items to the default worklist; test starts the channel on a fixed port, waits sixty
 * seconds and stops it. Configuration, item and type directories come from the system properties
 * tester.config.dir, tester.items.dir and tester.type.dir, with fixed fallbacks.
 */
package emds.epi.impl.adapter.dicom;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.AbstractDecoder;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.TypeDecoder;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DicomChannelTester
{
    /**
     * Filled once by initServices from the scenario configuration file.
     */
    private static ServiceRegistryImpl serviceRegistry = new ServiceRegistryImpl();

    /**
     * Each tester creates its own runtime context with volatile quality of service.
     */
    private RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, QualityOfService.VOLATILE);
    private MessageStore msgStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore",
            MessageStore.class);
    private MessageListFactory msgListFactory;
    private QName worklistName;
    private RootElementDef worklistTypeTree;
    private DicomInboundChannel channel;

    
    /**
     * Reads the scenario configuration from the folder named by tester.config.dir.
     */
    private static void initServices() throws Exception 
    {
        File dir = new File(System.getProperty("tester.config.dir", "D:/Orchestra/Workspace/Orchestra/src/emds/epi/impl/adapter/dicom"));
        File scenarioConfig = new File(dir, "orchestra_configuration.test.xml");
        // The stream is closed in finally even when registry initialization throws.
        FileInputStream inStream = new FileInputStream(scenarioConfig);
        try {
            serviceRegistry.initialize(inStream, true);
        } finally {
            inStream.close();
        }
    }
    
    
    /** Load a type tree from an XSD type file. */
    public static RootElementDef loadTypeTree(File infilepath) throws Exception
    {
        // Decodes the XSD by streaming through StAX; the reader is closed before the file stream
        // by the nested finally blocks.
        FileInputStream in = new FileInputStream(infilepath);
        RootElementDef rootDef;
        try {
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                AbstractDecoder decoder = new TypeDecoder(reader, false, "a", "dummy");
                rootDef = decoder.decode();
            } finally {
                reader.close();
            }
        } finally {
            in.close();
        }
        return rootDef;
    }

    
    /** Load a DICOM work item as a mapped Orchestra worklist message.*/
    public Message loadWorkItem(String filename) throws Exception
    {
        // Parses the file into a DOM, derives the root element's QName, and lets the message store
        // pick a DOM message builder for that name.
        File dir = new File(System.getProperty("tester.items.dir", "D:/Orchestra/Doku/DICOM/WLItems"));
        File infilepath = new File(dir, filename);
        InputStream sourceStream = new FileInputStream(infilepath);
        DocumentBuilder documentBuilder = XMLHelper.getDocumentBuilder();
        Document srcDocument;
        try {
            srcDocument = documentBuilder.parse(sourceStream);
        } finally {
            sourceStream.close();
        }
        Element rootElement = srcDocument.getDocumentElement();
        String ns = rootElement.getNamespaceURI(),
        localName = rootElement.getLocalName();
        // A root element without namespace gets a QName with just its local name.
        QName rootName = ns == null ? new QName(localName) : new QName(ns, localName);

        MessageDOMBuilder msgBuilder = msgStore.getMessageBuilder(
                rootName, null, MessageDOMBuilder.class, false);
        msgBuilder.buildMessageContentFromDOMSource(srcDocument);
        // The message is taken from the builder before the builder is closed.
        Message message = msgBuilder.getMessage();
        msgBuilder.close();
        return message;
    }

    
    
    public DicomChannelTester() throws Exception
    {
        File dir = new File(System.getProperty("tester.type.dir", "D:/Orchestra/Doku/DICOM/Standard2011"));
        File typeFile = new File(dir, "ModalityWorklistItemExpanded.xsd");
        worklistTypeTree = DicomChannelTester.loadTypeTree(typeFile);
        
        msgListFactory = msgStore.getMessageListFactory();
        // build test worklist
        worklistName = new QName(DicomWorklist.DICOM_NS, DicomWorklist.DEFAULT_DICOM_WORKLIST_NAME);
        // All five items go under the same worklist name in the DICOM namespace.
        DicomWorklist.addMessage(worklistName, loadWorkItem("MappedItem0.xml"), null);
        DicomWorklist.addMessage(worklistName, loadWorkItem("MappedItem1.xml"), null);
        DicomWorklist.addMessage(worklistName, loadWorkItem("MappedItem2.xml"), null);
        DicomWorklist.addMessage(worklistName, loadWorkItem("MappedItem3.xml"), null);
        DicomWorklist.addMessage(worklistName, loadWorkItem("MappedItem4.xml"), null);
        
        // build inbound channel
        channel = new DicomInboundChannel();
    }
    
    
    
    public void test() throws Exception
    {
        // "ISO_IR 100" is the DICOM defined term for the Latin-1 character set.
        String specificCharset = "ISO_IR 100";
        String aetitle = "ORCHESTRA001";
        int port = 6104;
        channel.initForTest(aetitle, worklistName, worklistTypeTree,
                            specificCharset);
        try {
            channel.startTest(port);
            System.out.println("started "+aetitle+" on port "+port);
            // keep the channel running for 60 seconds
            Thread.sleep(60000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs even when startup failed, since the catch only prints the trace.
        channel.stopTest();
        System.out.println("stopped "+aetitle);
    }


    
    public static void main(String[] args) 
    {
        // Both arrays are reused; each call builds a predicate from their current contents, with
        // the first value changed to the range forms "a~b", "a~", "~b" and the wildcard "201212*".
        String[] keyNames = new String[] {
                DicomWorklist.PROC_STEP_START_DATE,
                DicomWorklist.PROC_STEP_AE_TITLE };
        String[] searchValues = new String[] {
                "20121218~20121221", "ModalitySCU" };
        SearchPredicate searchPredicate =
                DicomWorklist.buildSearchExpression(keyNames, searchValues);
        searchValues[0] = "20121218~";
        searchPredicate = DicomWorklist.buildSearchExpression(keyNames, searchValues);
        searchValues[0] = "~20121221";
        searchPredicate = DicomWorklist.buildSearchExpression(keyNames, searchValues);
        searchValues[0] = "201212*";
        searchPredicate = DicomWorklist.buildSearchExpression(keyNames, searchValues);

        try {
            initServices();
            DicomChannelTester tester = new DicomChannelTester();
            tester.test();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
