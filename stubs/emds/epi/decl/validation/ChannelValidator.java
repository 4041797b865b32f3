// Stand-in for the integration platform's API: checks the configuration of a channel.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface ChannelValidator {
    void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result);

    boolean needNullReferenceValidation(Channel element);
}
