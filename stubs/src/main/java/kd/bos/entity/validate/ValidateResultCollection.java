// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.validate.ValidateResultCollection (written from this project's calls).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * All validation messages of one run of an operation, over all its validators.
 */
public class ValidateResultCollection {

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** Indexes (in the operation's batch) of the data entities with at least one message. */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new LinkedHashSet<>();
        for (ValidationErrorInfo info : errors) {
            indexes.add(info.getDataEntityIndex());
        }
        return indexes;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
