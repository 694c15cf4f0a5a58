// Stand-in host part for the Kingdee Cosmic platform (kd.bos.stub.FormHost; written from this project's calls).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/**
 * The form host: opens forms as the platform does when a person opens them, and returns the view through which
 * the person acts and which records what the person sees (see {@link BaseView} for both, {@link ListView} for
 * lists).
 * <p>
 * Metadata file of a form ({@code metadata/<formId>.json}): "entity" (the entity it edits; default the form id),
 * "formType" (bill | form | list | report; a plain form's operations have no effect of their own), "fields",
 * "plugins" (form plug-in class names, created in order), "controls" (control key -> stand-in control class simple
 * name: TreeView, EntryGrid, TreeEntryGrid, CardEntry, FilterGrid, Html, Search, Toolbar, Container, FieldEdit,
 * BasedataEdit, MulBasedataEdit, OrgEdit, ComboEdit, Listbox, FilterContainer, BillList, or "BillList:entityId" for
 * a list of that entity; a field's control is made from its field type without being declared), "items" (toolbar
 * item key -> operation key), "operations". A bill's file may also give "listPlugins", "listFilters" (filter
 * container fields) and "listControls" for its list.
 */
public final class FormHost {
    private FormHost() {
    }

    /** Opens a form by id (a bill form, by its metadata, opens as a new bill). */
    public static BaseView open(String formId) {
        JSONObject meta = MetadataFiles.read(formId);
        String type = meta == null ? null : meta.getString("formType");
        FormShowParameter p;
        if ("list".equals(type)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.getString("entity"));
            p = lp;
        } else if ("bill".equals(type) || (type == null && meta != null && meta.getJSONObject("fields") != null)) {
            p = new BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a form by its show parameter (a BillShowParameter with a pk opens that record). */
    public static BaseView open(FormShowParameter parameter) {
        return BaseView.open(parameter, null);
    }

    /** Opens a bill form on the record of this primary key. */
    public static BaseView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return open(p);
    }

    /** Copies the record of this pk into a new bill of the form (afterCopyData fires instead of afterCreateNewData). */
    public static BaseView openCopy(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return BaseView.openCopy(p, pkId, null);
    }

    /** Opens the list of a bill entity. */
    public static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) open(p);
    }

    /**
     * A person imports records through an import form (bos_importstart) that some form opened with custom params
     * "BillFormId" and "plugins" ([{"ClassName": .., "Enabled": true}]): the import plug-ins run the import
     * (option e.g. {"importtype": "new" | "override"}), then the import form closes (the opener's close call-back
     * fires). Records are field maps (base data as {"number": ..}); record i starts at source row i + 1.
     */
    public static ApiResult importData(IFormView importStart, List<Map<String, Object>> records, Map<String, Object> option, ImportLogger logger) {
        String billFormId = importStart.getFormShowParameter().getCustomParam("BillFormId");
        Object plugins = importStart.getFormShowParameter().getCustomParam("plugins");
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            data.add(new ImportBillData(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(records.get(i))), i + 1, i + 1));
        }
        ApiResult result = ApiResult.success(new ArrayList<>());
        boolean ran = false;
        if (plugins instanceof JSONArray) {
            for (Object o : (JSONArray) plugins) {
                JSONObject pl = (JSONObject) o;
                if (Boolean.FALSE.equals(pl.getBoolean("Enabled"))) {
                    continue;
                }
                try {
                    Object inst = Class.forName(pl.getString("ClassName")).getDeclaredConstructor().newInstance();
                    if (inst instanceof BatchImportPlugin) {
                        BatchImportPlugin bip = (BatchImportPlugin) inst;
                        bip.setContext(new ImportContext(billFormId, option));
                        result = bip.execute(data, logger);
                        ran = true;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create import plug-in " + pl.getString("ClassName"), e);
                }
            }
        }
        if (!ran) {
            BatchImportPlugin plain = new BatchImportPlugin() {
            };
            plain.setContext(new ImportContext(billFormId, option));
            result = plain.execute(data, logger);
        }
        importStart.close();
        return result;
    }

    /** Forgets every open page. */
    public static void reset() {
        BaseView.closeAllPages();
    }
}
