// Stand-in host support for the Kingdee Cosmic platform: reader of the metadata files metadata/<id>.json.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads the metadata file of a form or entity: {@code metadata/<id>.json} on the classpath.
 * <p>
 * {@link #read(String)} returns the parsed file (a fastjson JSONObject keeping the file's key order, which is the form's field order; keys "id", "name", "entity", "formType",
 * "fields", "plugins", "controls", "operations"), or null when there is no file. The data layer builds entity types
 * from "fields"; the form host reads "plugins"/"controls", the operation host "operations". Parsed files are kept;
 * callers must not change the returned object.
 */
public final class MetadataFiles {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private MetadataFiles() {
    }

    public static JSONObject read(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        Object v = CACHE.computeIfAbsent(id, MetadataFiles::load);
        return v == NONE ? null : (JSONObject) v;
    }

    /** True when metadata/&lt;id&gt;.json exists on the classpath. */
    public static boolean exists(String id) {
        return read(id) != null;
    }

    private static Object load(String id) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataFiles.class.getClassLoader();
        }
        // Metadata comes from classpath JSON here, where the platform reads it from its own
        // metadata service.
        try (InputStream in = cl.getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata/" + id + ".json", e);
        }
    }
}
