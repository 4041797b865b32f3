// Stand-in for the integration platform's API: the checked base exception of the platform.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
