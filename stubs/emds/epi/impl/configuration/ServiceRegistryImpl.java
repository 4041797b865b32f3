// Stand-in for the integration platform's service set-up: creates the services a configuration
// file names and registers them. The file is <services> with one <service name="..." class="..."/>
// per service; each class is created with its public no-argument constructor.
package emds.epi.impl.configuration;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceRegistryImpl {

    /** Registers the configured services; a name already registered is kept unless replace is true. */
    public void initialize(InputStream configuration, boolean replace) throws EpiBaseException {
        NodeList services;
        try {
            services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration)
                    .getElementsByTagName("service");
        } catch (Exception e) {
            throw new EpiBaseException("cannot read the service configuration", e);
        }
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String name = service.getAttribute("name");
            String className = service.getAttribute("class");
            if (name.isEmpty() || className.isEmpty()) {
                throw new ConfigurationException("service " + (i + 1) + " needs a name and a class");
            }
            if (replace || !ServiceRegistry.isRegistered(name)) {
                try {
                    ServiceRegistry.register(name, Class.forName(className).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new EpiBaseException("cannot create service " + name + " (" + className + ")", e);
                }
            }
        }
    }
}
