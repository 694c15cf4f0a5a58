// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ICloseCallBack (written from this project's calls).
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
