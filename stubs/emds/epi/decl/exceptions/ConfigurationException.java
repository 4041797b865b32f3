// Stand-in for the integration platform's API: a setting or an input does not fit.
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
