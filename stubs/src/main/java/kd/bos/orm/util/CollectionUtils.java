// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.util.CollectionUtils (written from this project's calls).
package kd.bos.orm.util;

/** The same empty checks as {@link kd.bos.util.CollectionUtils}. */
public class CollectionUtils extends kd.bos.util.CollectionUtils {
    private CollectionUtils() {
    }
}
