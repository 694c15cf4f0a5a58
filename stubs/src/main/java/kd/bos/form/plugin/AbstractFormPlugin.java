// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.AbstractFormPlugin (written from this project's calls).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.base.BaseView;

/** Base of the form plug-ins: access to the view, model, page cache and controls; every hook does nothing. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener, ICloseCallBack {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** This plug-in listens to clicks on these controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((BaseView) view).controlFor(key).addClickListener(this);
        }
    }

    /** This plug-in listens to item clicks of these toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((BaseView) view).toolbarFor(key).addItemClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }
}
