// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.user.UserServiceHelper (written from this project's calls).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The current user's id (from RequestContext). */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
