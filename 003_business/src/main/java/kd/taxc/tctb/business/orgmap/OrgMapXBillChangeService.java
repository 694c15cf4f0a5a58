/*
 * Supplies change-bill settings as a map of maps with three keys: the entry entity name, "_bill"
 * and "_config". The entry map names the entry entity, its toolbar, its add, delete and modify
 * buttons, and the fields holding each row's change type and source id. The other two name the
 * bill's number, status and organization fields and the log service class.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.changemodel.service.IXBillChangeService;

public class OrgMapXBillChangeService implements IXBillChangeService {


    /**
     * 指定单据分录、单据字段及日志服务类
     *
     * @return 指定单据、对应表格名称、日志服务类
     */
    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {

        Map<String, Map<String, String>> result = new HashMap<>(10);
        Map<String, String> entry = new HashMap<>(10);
        entry.put("entity", "entryentity");
        entry.put("entry_toolbar", "advcontoolbarap");
        entry.put("btn_add", "addentry");
        entry.put("btn_delete", "delentry");
        entry.put("btn_modify", "modifyrow");
        entry.put("changetype", "entrychangetype");
        entry.put("srcid", "entrysrcid");
        //分录配置
        result.put(entry.get("entity"), entry);
        Map<String, String> bill = new HashMap<>(10);
        bill.put("number", "number");
        bill.put("status", "status");
        bill.put("org", "useorg");
        result.put("_bill", bill);
        Map<String, String> _config = new HashMap<>(10);
        // A fully qualified class name as a string, so moving or renaming OrgMapXBillLogService
        // means updating this value.
        _config.put("logservice", "kd.taxc.tctb.business.orgmap.OrgMapXBillLogService");
        result.put("_config", _config);
        return result;
    }


}
