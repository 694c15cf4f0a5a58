/*
 * Form plugin for a selection dialog. It lists the entry entities of a main entity named by the
 * opener and hands the chosen one back. afterCreateNewData fills the grid once from entity
 * metadata. A click on OK reads the grid selection and returns it to the parent view, and both
 * buttons close the dialog.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.StringUtil;

/**
 * 关联子实体选择：列出主实体的分录实体，确定时返回所选分录实体的标识
 */
public class DataSourceSubEntityPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener must pass the main entity number as custom parameter "mainEntity". When it is
        // blank the grid stays empty, so pressing OK later only shows the "select a sub-entity"
        // tip.
        String mainEntity = (String) getView().getFormShowParameter().getCustomParam("mainEntity");
        if (StringUtil.isBlank(mainEntity)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntity);
        // getAllEntities also contains the main entity type itself, which is skipped by identity
        // below. Each remaining entity type gets one row holding its entity name and its display
        // name in the current locale.
        for (EntityType entityType : mainEntityType.getAllEntities().values()) {
            //主实体本身不列出
            if (entityType == mainEntityType) {
                continue;
            }
            int row = getModel().createNewEntryRow(ENTRY_ENTITY);
            getModel().setValue("number", entityType.getName(), row);
            getModel().setValue("name", entityType.getDisplayName().getLocaleValue(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = getControl(ENTRY_ENTITY);
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择子实体。", "DataSourceSubEntityPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // Only the first selected row is used, so a multi-row selection still returns a single
            // entity.
            DynamicObject selected = getModel().getEntryRowEntity(ENTRY_ENTITY, rows[0]);
            JSONObject ret = new JSONObject();
            ret.put("number", selected.getString("number"));
            // The parent receives a JSONObject whose only key is "number", holding the entity name
            // written into the grid row.
            getView().returnDataToParent(ret);
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }
}
