// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.formplugin.changemodel.helper.XBillChangeHelper (written from this project's calls).
package kd.taxc.bdtaxr.formplugin.changemodel.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;

/** Form-side helpers of change bills. */
public class XBillChangeHelper {

    /**
     * Marks each row of a change bill's entry with its change type, in the row's entrychangetype* field: a row that
     * came from no source row (empty entrysrcid*) is "add"; a row from the source whose org (read by orgPath, e.g.
     * "org.id") is no longer among orgIds is "delete"; other source rows keep their type, "unchange" if none.
     */
    public static void setEntryChangeType(IFormView view, String entryName, String orgPath, List<?> orgIds) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        String changeTypeField = fieldStartingWith(rows, "entrychangetype");
        if (changeTypeField == null) {
            return;
        }
        String srcIdField = fieldStartingWith(rows, "entrysrcid");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object srcId = srcIdField == null ? null : row.get(srcIdField);
            boolean fromSource = srcId != null && !"0".equals(srcId.toString()) && !srcId.toString().isEmpty();
            String type;
            if (!fromSource) {
                type = BizChangeTypeEnum.ADD.getValue();
            } else if (!contains(orgIds, readPath(row, orgPath))) {
                type = BizChangeTypeEnum.DELETE.getValue();
            } else {
                String old = row.getString(changeTypeField);
                type = old == null || old.trim().isEmpty() ? BizChangeTypeEnum.UNCHANGE.getValue() : old;
            }
            model.setValue(changeTypeField, type, i);
        }
    }

    private static String fieldStartingWith(DynamicObjectCollection rows, String prefix) {
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith(prefix)) {
                return property.getName();
            }
        }
        return null;
    }

    private static Object readPath(DynamicObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            value = "id".equals(part) ? obj.getPkValue() : (obj.containsProperty(part) ? obj.get(part) : null);
        }
        return value;
    }

    private static boolean contains(List<?> ids, Object id) {
        if (ids == null || id == null) {
            return false;
        }
        for (Object each : ids) {
            if (each != null && each.toString().equals(id.toString())) {
                return true;
            }
        }
        return false;
    }
}
