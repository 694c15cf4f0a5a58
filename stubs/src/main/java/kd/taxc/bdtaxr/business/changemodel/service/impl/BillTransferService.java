// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService (written from this project's calls).
package kd.taxc.bdtaxr.business.changemodel.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;

/** Moves data between a change bill and the bill it changes. */
public class BillTransferService {

    public BillTransferService() {
    }

    /**
     * The source bills as they will read once the given change bills are applied: a copy of each change bill that
     * carries its source bill's id (the change bill's "sourcebillid") and leaves out the entry rows the change
     * deletes (rows whose entrychangetype* field says "delete"). The change bills themselves are left as they are.
     */
    public DynamicObject[] reserveSrcBill(DynamicObject[] changeBills) {
        List<DynamicObject> result = new ArrayList<>(changeBills == null ? 0 : changeBills.length);
        if (changeBills == null) {
            return new DynamicObject[0];
        }
        CloneUtils cloneUtils = new CloneUtils(false, false);
        for (DynamicObject changeBill : changeBills) {
            DynamicObject src = (DynamicObject) cloneUtils.clone(changeBill);
            src.set("id", changeBill.getLong("sourcebillid"));
            for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
                Object value = src.get(property.getName());
                if (value instanceof DynamicObjectCollection) {
                    dropDeletedRows((DynamicObjectCollection) value);
                }
            }
            result.add(src);
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Header fields a change does not carry to its source bill. */
    private static final Set<String> KEPT_FIELDS = new HashSet<>(Arrays.asList("id", "masterid", "billstatus", "status",
            "creator", "createtime", "auditor", "auditdate"));

    /**
     * Applies audited change bills to their source bills of entity srcEntity (the change bill's "sourcebillid"), as
     * {@link #reserveSrcBill} describes them: each header field both bills have is copied (not the id, status or
     * creation fields); each entry both have becomes the change bill's rows less those marked "delete", a row that
     * came from a source row (its entrysrcid* field) updating that row in place, any other row added. The source
     * bills are saved and returned.
     */
    public DynamicObject[] transferToSrcBill(DynamicObject[] changeBills, String srcEntity) {
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject reserved : reserveSrcBill(changeBills)) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(reserved.getPkValue(), srcEntity);
            if (src == null) {
                continue;
            }
            for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (KEPT_FIELDS.contains(name) || reserved.getDynamicObjectType().getProperty(name) == null) {
                    continue;
                }
                Object value = reserved.get(name);
                if (value instanceof DynamicObjectCollection) {
                    transferRows((DynamicObjectCollection) value, src.getDynamicObjectCollection(name));
                } else {
                    src.set(name, value);
                }
            }
            saved.add(src);
        }
        DynamicObject[] result = saved.toArray(new DynamicObject[0]);
        if (result.length > 0) {
            SaveServiceHelper.save(result);
        }
        return result;
    }

    private static void transferRows(DynamicObjectCollection changeRows, DynamicObjectCollection srcRows) {
        String srcIdField = fieldStartingWith(changeRows, "entrysrcid");
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : srcRows) {
            byId.put(String.valueOf(row.getPkValue()), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject changeRow : changeRows) {
            DynamicObject row = srcIdField == null ? null : byId.remove(String.valueOf(changeRow.get(srcIdField)));
            if (row == null) {
                row = new DynamicObject(srcRows.getDynamicObjectType());
            }
            for (IDataEntityProperty property : srcRows.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!"id".equals(name) && changeRows.getDynamicObjectType().getProperty(name) != null
                        && !(changeRow.get(name) instanceof DynamicObjectCollection)) {
                    row.set(name, changeRow.get(name));
                }
            }
            rows.add(row);
        }
        srcRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
            srcRows.add(rows.get(i));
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

    private static void dropDeletedRows(DynamicObjectCollection rows) {
        if (rows.isEmpty()) {
            return;
        }
        String changeTypeField = null;
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith("entrychangetype")) {
                changeTypeField = property.getName();
                break;
            }
        }
        if (changeTypeField == null) {
            return;
        }
        String field = changeTypeField;
        rows.removeIf(row -> BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(row.getString(field)));
    }
}
