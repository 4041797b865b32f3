// Stand-in for the integration platform's API: the configuration of a message serializer or parser.
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.List;

public class MessageSerializationConfig implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String serializerTypeName;

    public String getSerializerTypeName() {
        return serializerTypeName;
    }

    public void setSerializerTypeName(String serializerTypeName) {
        this.serializerTypeName = serializerTypeName;
    }

    /** Adds the references to scenario elements this configuration holds; a plain one holds none. */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    }

    /** A shallow copy. */
    @Override
    public MessageSerializationConfig clone() {
        try {
            return (MessageSerializationConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
