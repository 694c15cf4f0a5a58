/*
 * List plugin that, when opened with custom parameter "exportlist" equal to the string "true",
 * runs the exportlist operation after data binding and then closes.
 */
package kd.taxc.tctb.formplugin.org;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 纳税主体信息列表：由纳税主体信息主页以参数exportlist打开时，导出传入的选中数据后关闭列表
 */
public class TaxMainListPlugin extends AbstractListPlugin {

    private static final String EXPORT_LIST = "exportlist";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if ("true".equals(getView().getFormShowParameter().getCustomParam(EXPORT_LIST))) {
            getView().invokeOperation(EXPORT_LIST);
            getView().close();
        }
    }
}
