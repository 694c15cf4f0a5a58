// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.OperateOption (written from this project's calls).
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string variables handed to an operation and its plug-ins and validators.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    protected OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Puts the variable's value into {@code value} and answers true when the variable is set; false otherwise.
     */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    /** The variables themselves (a live map). */
    public Map<String, String> getVariables() {
        return variables;
    }
}
