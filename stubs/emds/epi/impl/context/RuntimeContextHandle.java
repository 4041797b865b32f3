// Stand-in for the integration platform's API: a unit of work that is committed or rolled back, then closed.
package emds.epi.impl.context;

public interface RuntimeContextHandle {
    void commit();

    void rollback();

    void close();
}
