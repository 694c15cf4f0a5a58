// Stand-in for the Kingdee Cosmic platform class kd.bos.service.TimeService (written from this project's calls).
package kd.bos.service;

import java.util.Date;

/** The current time, as filters with relative dates need it. */
public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
