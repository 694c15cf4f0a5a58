// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.plugin.AddValidatorsEventArgs (written from this project's calls).
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Lets an operation plug-in add validators to its operation.
 */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    /** The operation's validators (a live list). */
    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
