// Stand-in for the Kingdee Cosmic platform class kd.bos.form.container.Container (written from this project's calls).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Object> items = new ArrayList<>();
    private final List<String> deletedKeys = new ArrayList<>();

    /** Adds controls (their metadata, e.g. LabelAp) to the container. */
    public void addControls(List<?> controls) {
        items.addAll(controls);
        if (host() != null) {
            host().recordControlValue(key, items);
        }
    }

    public void deleteControls(String... keys) {
        deletedKeys.addAll(Arrays.asList(keys));
        items.removeIf(o -> {
            try {
                Object k = o instanceof Map ? ((Map<?, ?>) o).get("key") : o.getClass().getMethod("getKey").invoke(o);
                return k != null && Arrays.asList(keys).contains(k);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        });
    }

    public List<Object> getItems() {
        return items;
    }
}
