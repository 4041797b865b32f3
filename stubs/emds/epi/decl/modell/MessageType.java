// Stand-in for the integration platform's API: a message type of a scenario, whose content tree
// is read from its XML Schema file.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.TypeDecoder;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLStreamReader;

public class MessageType {
    private File schemaFile;
    private RootElementDef contentTree;

    public MessageType(File schemaFile) {
        this.schemaFile = schemaFile;
    }

    public synchronized RootElementDef getContentTree(ProcessScenarioReader scenario) throws EpiBaseException {
        if (contentTree == null) {
            try (InputStream in = new FileInputStream(schemaFile)) {
                XMLStreamReader reader = OrchestraFactoryLoader.newXMLInputFactory().createXMLStreamReader(in);
                contentTree = new TypeDecoder(reader, false, scenario.getId(), schemaFile.getName()).decode();
                reader.close();
            } catch (EpiBaseException e) {
                throw e;
            } catch (Exception e) {
                throw new TechnicalException("failed to read message type " + schemaFile, e, false);
            }
        }
        return contentTree;
    }
}
