// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.org.OrgViewServiceHelper (written from this project's calls).
package kd.bos.servicehelper.org;

/** Organisation views (the project only names this class). */
public class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }
}
