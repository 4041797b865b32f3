// Stand-in for the integration platform's API: one named value of an adapter's status, in a group.
package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;

public class AdapterDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String group;
    private String name;
    private Object value;

    public AdapterDetailInfo(String group, String name, Object value) {
        this.group = group;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return group + "/" + name + " = " + value;
    }
}
