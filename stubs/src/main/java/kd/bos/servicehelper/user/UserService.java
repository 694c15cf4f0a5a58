// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.user.UserService (written from this project's calls).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** The current user, as filters with "current user" values need it. */
public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
