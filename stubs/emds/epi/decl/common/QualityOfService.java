// Stand-in for the integration platform's API: how reliably a channel's work must be kept, weakest first.
package emds.epi.decl.common;

public enum QualityOfService {
    VOLATILE, PERSISTENT
}
