// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.impt.BatchImportPlugin (written from this project's calls).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MetadataFiles;
import kd.bos.stub.OperationHost;

/**
 * Base of the import plug-ins. {@link #execute(List, ImportLogger)} runs one import as the platform does:
 * beforeSave (a plug-in may drop records and log failures), then save, which hands each record's data to the bill
 * form's plug-ins (beforeImportData; they may change it or cancel the record) and turns it into a data
 * entity of the bill form (base data by "id" or "number"; entries from arrays; with import type "override" an
 * existing record matched by the key fields is updated, an entry row given with the "id" of one of its rows
 * too) and runs the save operation on them, with the import type as option variable "importtype". The result's
 * data is a list of {"id": pk} maps.
 */
public abstract class BatchImportPlugin {
    protected ImportContext ctx = new ImportContext(null, new HashMap<>());

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = getBillFormId();
        List<DynamicObject> objs = new ArrayList<>();
        List<ImportBillData> sources = new ArrayList<>();
        Object importType = ctx.getOption().get("importtype");
        String type = importType == null ? getDefaultImportType() : String.valueOf(importType);
        List<AbstractBillPlugIn> billPlugins = billPlugins(entity);
        for (ImportBillData bill : rowdatas) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(bill.getData());
            billPlugins.forEach(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                continue;
            }
            DynamicObject obj = null;
            if (type.startsWith("override")) {
                obj = findExisting(entity, bill.getData());
            }
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(entity);
            }
            try {
                fill(obj, bill.getData());
            } catch (IllegalArgumentException e) {
                logger.log(bill.getStartIndex(), e.getMessage()).fail();
                continue;
            }
            objs.add(obj);
            sources.add(bill);
        }
        if (objs.isEmpty()) {
            return ApiResult.success(new ArrayList<Map<String, Object>>());
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", type);
        OperationResult r = OperationHost.execute("save", entity, objs.toArray(new DynamicObject[0]), option);
        if (!r.isSuccess()) {
            StringBuilder sb = new StringBuilder(r.getMessage() == null ? "" : r.getMessage());
            if (r.getAllErrorOrValidateInfo() != null) {
                for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
                }
            }
            for (ImportBillData bill : sources) {
                logger.log(bill.getStartIndex(), sb.toString()).fail();
            }
            return ApiResult.fail(sb.toString());
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject o : objs) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", o.getPkValue() instanceof Number ? ((Number) o.getPkValue()).longValue() : o.getPkValue());
            data.add(m);
        }
        return ApiResult.success(data);
    }

    /** Runs an import of these records (see the class comment). */
    public ApiResult execute(List<ImportBillData> billdatas, ImportLogger logger) {
        List<ImportBillData> list = new ArrayList<>(billdatas);
        beforeSave(list, logger);
        list.removeIf(b -> logger.getFailedRows().contains(b.getStartIndex()));
        return save(list, logger);
    }

    /** The bill form's plug-ins (its file's "plugins", those deployed), which get beforeImportData for each record. */
    private static List<AbstractBillPlugIn> billPlugins(String entity) {
        List<AbstractBillPlugIn> list = new ArrayList<>();
        JSONObject meta = MetadataFiles.read(entity);
        JSONArray names = meta == null ? null : meta.getJSONArray("plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                Object o = Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
                if (o instanceof AbstractBillPlugIn) {
                    list.add((AbstractBillPlugIn) o);
                }
            } catch (ClassNotFoundException e) {
                continue; // its module is not deployed in this run
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return list;
    }

    private DynamicObject findExisting(String entity, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject probe = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String key : getDefaultKeyFields().split(",")) {
            key = key.trim();
            if (!data.containsKey(key)) {
                return null;
            }
            Object v = resolve(probe.getDynamicObjectType().getProperty(key), data.get(key));
            filters.add(new QFilter(key, "=", v));
        }
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), entity);
    }

    private void fill(DynamicObject obj, JSONObject data) {
        DynamicObjectType t = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> en : data.entrySet()) {
            String key = en.getKey();
            if ("id".equals(key)) {
                continue;
            }
            IDataEntityProperty p = t.getProperty(key);
            Object v = en.getValue();
            if (p != null && DynamicObjectType.isEntry(p) && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    if (r instanceof JSONObject) {
                        Object id = ((JSONObject) r).get("id");
                        DynamicObject row = rows.stream().filter(x -> id != null
                                && String.valueOf(id).equals(String.valueOf(x.getPkValue()))).findFirst().orElseGet(rows::addNew);
                        fill(row, (JSONObject) r);
                    }
                }
            } else if (p instanceof MulBasedataProp && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    Object id = resolveRef(((MulBasedataProp) p).getBaseEntityId(), r);
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(key, resolve(p, v));
            }
        }
    }

    private Object resolve(IDataEntityProperty p, Object v) {
        if (p instanceof BasedataProp) {
            return resolveRef(((BasedataProp) p).getBaseEntityId(), v);
        }
        return v;
    }

    private Object resolveRef(String baseEntity, Object v) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject ref = (JSONObject) v;
        if (ref.get("id") != null) {
            return ref.get("id");
        }
        if (ref.get("number") != null) {
            DynamicObject found = QueryServiceHelper.queryOne(baseEntity, "id",
                    new QFilter[]{new QFilter("number", "=", ref.getString("number"))});
            if (found == null) {
                throw new IllegalArgumentException("编码为“" + ref.getString("number") + "”的数据不存在。");
            }
            return found.get("id");
        }
        return null;
    }
}
