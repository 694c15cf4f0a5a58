/*
 * List plugin that fills display columns when tax share plans are exported. Rule ids from all
 * rows' rule entries are collected and loaded in one call to TaxcPlanBusiness.loadByIds. A map by
 * id then supplies each entry's tax type, tax dimension, business dimension and date range.
 */
package kd.taxc.tctb.formplugin.shareplan;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.enums.TaxJswdEnum;
import kd.taxc.tctb.business.taxplan.TaxcPlanBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class TaxSharePlanListPlugin extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] rows = e.getQueryValues();
        if (ObjectUtils.isNotEmpty(rows)) {
            List<Long> ids = Stream.of(rows).flatMap(v -> v.getDynamicObjectCollection("ruleentity").stream())
                    .filter(v -> v.getDynamicObject("rule") != null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
            DynamicObject[] rules = TaxcPlanBusiness.loadByIds(ids);
            // Collectors.toMap throws on a duplicate key, so each loaded rule must have a distinct
            // id.
            Map<Long, DynamicObject> ruleMap = Stream.of(rules).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
            Stream.of(rows).forEach(object -> {
                DynamicObjectCollection ruleEntity = object.getDynamicObjectCollection("ruleentity");
                ruleEntity.stream().filter(v -> v.getDynamicObject("rule") != null)
                        .forEach(entry -> {
                            Long ruleId = entry.getLong("rule.id");
                            DynamicObject rule = ruleMap.get(ruleId);
                            // An entry whose rule was not loaded keeps its imp fields unchanged.
                            if (ObjectUtils.isNotEmpty(rule)) {
                                entry.set("imptaxtype", Optional.ofNullable(rule.getDynamicObject("taxtype")).map(v -> v.get("name")).orElse(null));
                                // Unlike the other fields, imptaxdimension receives the
                                // TaxJswdEnum constant itself rather than a name, or null when
                                // getEnumByType finds no match.
                                entry.set("imptaxdimension", Optional.ofNullable(TaxJswdEnum.getEnumByType(rule.getString("taxdimension"))).orElse(null));
                                entry.set("impbusinessdimesion", Optional.ofNullable(rule.getDynamicObject("businessdimesion")).map(v -> v.get("name")).orElse(null));
                                entry.set("impstartdate", rule.getDate("startdate"));
                                entry.set("impenddate", rule.getDate("enddate"));
                            }
                        });
            });
        }
    }


}
