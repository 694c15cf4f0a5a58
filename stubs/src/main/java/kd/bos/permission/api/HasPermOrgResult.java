// Stand-in for the Kingdee Cosmic platform interface kd.bos.permission.api.HasPermOrgResult (written from this project's calls).
package kd.bos.permission.api;

import java.util.List;

/** The organisations a user holds a permission in: all of them, or the listed ones. */
public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
