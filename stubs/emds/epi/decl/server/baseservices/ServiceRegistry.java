// Stand-in for the integration platform's service registry: the services by name.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    private static Map<String, Object> services = new ConcurrentHashMap<>();

    public static Object getServiceInstance(String name, Class<?> type) {
        Object service = services.get(name);
        if (service == null) {
            throw new IllegalStateException("service " + name + " is not registered");
        }
        return type.cast(service);
    }

    public static boolean isRegistered(String name) {
        return services.containsKey(name);
    }

    public static void register(String name, Object service) {
        services.put(name, service);
    }
}
