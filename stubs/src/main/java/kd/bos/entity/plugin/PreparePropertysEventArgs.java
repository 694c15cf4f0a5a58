// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.plugin.PreparePropertysEventArgs (written from this project's calls).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets an operation plug-in name the fields its operation needs loaded.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
