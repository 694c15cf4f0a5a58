// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.resource.ResManager (written from this project's calls).
package kd.bos.dataentity.resource;

/** Language resources: the text given is the text shown; with arguments, "%s" places are filled. */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        if (text == null) {
            return null;
        }
        if (args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }
}
