// Stand-in for the integration platform's API: a typed reference to an element of a process
// scenario. Element ids are unique within a scenario, so references are equal by id.
package emds.epi.decl.modell;

import java.io.Serializable;

public class Reference<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private Class<T> type;
    private long id;

    public Reference(Class<T> type, long id) {
        this.type = type;
        this.id = id;
    }

    public Class<T> getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Reference && ((Reference<?>) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return type.getSimpleName() + "#" + id;
    }
}
