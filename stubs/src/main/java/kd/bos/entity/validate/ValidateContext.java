// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.validate.ValidateContext.
package kd.bos.entity.validate;

/**
 * What the validators of one run of an operation share: the messages collected so far.
 */
public class ValidateContext {

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
