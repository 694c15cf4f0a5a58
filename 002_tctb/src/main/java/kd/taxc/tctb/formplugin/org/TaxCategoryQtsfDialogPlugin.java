/*
 * Edits the other-fees rows of a parent form in a dialog. When an "index" parameter is passed,
 * creation copies the parent's "enable" value and its "qtsfentity" rows into the local
 * "entryentity". After a successful "submit", the rows are validated and, only if all pass, they
 * replace the parent's rows wholesale. Edits here set the page cache key "taxtypechange", which
 * submit merges into the parent's cache before closing. Row checks stop at the first failure; a
 * second pass groups rows by collectrate number and rejects overlapping ranges via match, while
 * includeTime tests containment in reference validity dates.
 */
package kd.taxc.tctb.formplugin.org;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.formplugin.util.TaxCategoryCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TaxCategoryQtsfDialogPlugin extends AbstractFormPlugin {


   /**
    * Required fields checked on submit, keyed by field name with a localized label for the error
    * text; since this is a HashMap, the order in which fields are checked, and so which missing
    * one is reported first, is not fixed.
    */
   private static final Map<String,String> qtsfFieldInfos = new HashMap<>();

   static {
      qtsfFieldInfos.put("collectrate", ResManager.loadKDString("征收品目", "TaxCategoryQtsfDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
      qtsfFieldInfos.put("taxperiod", ResManager.loadKDString("缴纳期限", "TaxCategoryQtsfDialogPlugin_1", "taxc-tctb-formplugin", new Object[0]));
      qtsfFieldInfos.put("amountrate", ResManager.loadKDString("费率", "TaxCategoryQtsfDialogPlugin_2", "taxc-tctb-formplugin", new Object[0]));
      qtsfFieldInfos.put("effectivestart", ResManager.loadKDString("有效期起", "TaxCategoryQtsfDialogPlugin_3", "taxc-tctb-formplugin", new Object[0]));
   }

   @Override
   public void afterCreateNewData(EventObject e) {
      // The parameter must equal the exact string "true"; any other value, or none, leaves the
      // four toolbar items visible.
      String isFprbidden = (String)this.getView().getFormShowParameter().getCustomParam("isForbidden");
      if(Objects.equals("true",isFprbidden)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap2", "advconbaritemap3", "advconbaritemap", "advconbaritemap1"});
      }

      // Without an "index" parameter nothing is copied from the parent.
      Integer index = (Integer)this.getView().getFormShowParameter().getCustomParam("index");
      if(Objects.nonNull(index)) {
         IDataModel parentModel = this.getView().getParentView().getModel();
         this.getModel().setValue("enablegroup", parentModel.getValue("enable", index.intValue()));
         DynamicObjectCollection entryEntity = parentModel.getEntryEntity("qtsfentity");
         if(entryEntity.size() > 0) {
            // The index returned for each new row is reused to read the parent row at that same
            // index, so the copy is positional.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());

            for(int row : rows) {
               this.getModel().setValue("collectrate", entryEntity.get(row).get("collectrate"), row);
               this.getModel().setValue("collectsubrate", entryEntity.get(row).get("collectsubrate"), row);
               this.getModel().setValue("taxperiod", entryEntity.get(row).get("taxperiod"), row);
               this.getModel().setValue("amountrate", entryEntity.get(row).get("amountrate"), row);
               this.getModel().setValue("effectivestart", entryEntity.get(row).get("effectivestart"), row);
               this.getModel().setValue("effectiveend", entryEntity.get(row).get("effectiveend"), row);
               this.getModel().setValue("collectitem", entryEntity.get(row).get("collectitem"), row);
            }
         }
      }

   }

   @Override
   public void afterDoOperation(AfterDoOperationEventArgs args) {
      // Only a successful submit leads to write-back; each validation failure below returns before
      // the parent rows are touched and before close, leaving the dialog open.
      if(Objects.equals("submit", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
         IDataModel parentModel = this.getView().getParentView().getModel();
         Integer index = (Integer)this.getView().getFormShowParameter().getCustomParam("index");
         if(index != null) {
            // This runs before any row check, so the parent's "enable" is updated even when a
            // check below returns early; no row index is passed here, unlike the read in
            // afterCreateNewData.
            parentModel.setValue("enable", this.getModel().getValue("enablegroup"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if(entryEntity.size() > 0) {
               Map<String, List<Map<String,String>>> collectrateMap = new HashMap<>();
               DynamicObject dynamicObject = null;
               Date effectivestart;
               Date effectiveend;
               // Rows are checked in order and every check returns on failure, so one message
               // shows per submit: date order, collectrate range, period match, collectitem range,
               // then required fields.
               for(int row = 0; row < entryEntity.size(); ++row) {
                  dynamicObject = entryEntity.get(row);
                  String seq = dynamicObject.getString("seq");
                  DynamicObject collectrate = dynamicObject.getDynamicObject("collectrate");
                  DynamicObject collectitem = dynamicObject.getDynamicObject("collectitem");
                   effectivestart = dynamicObject.getDate("effectivestart");
                   effectiveend = dynamicObject.getDate("effectiveend");
                  // 有效期起不能晚于有效期止.
                  if(Objects.nonNull(effectivestart) && Objects.nonNull(effectiveend) && effectivestart.after(effectiveend)) {
                     this.getView().showErrorNotification(String.format(ResManager.loadKDString("有效期起的日期不能大于有效期止的日期", "TaxCategoryQtsfDialogPlugin_4", "taxc-tctb-formplugin", new Object[0])));
                     return;
                  }

                  // 校验零散征收下的征收品目有效期外是否保存在征收品目有效期内.
                  if (Objects.nonNull(collectrate)) {
                     // includeTime treats the row as contained when either start date resolves to
                     // null, so this check passes in that case.
                     Date startTime = collectrate.getDate("starttime");
                     Date endTime = collectrate.getDate("endtime");
                     boolean include = includeTime(effectivestart, effectiveend, startTime, endTime);
                     if (!include) {
                        this.getView().showErrorNotification(String.format(
                              ResManager.loadKDString(
                                    "%s的有效期起止不在“税务政策运维>征收品目”有效期起止的范围内。",
                                    "TaxCategoryQtsfDialogPlugin_5", "taxc-tctb-formplugin", new Object[0]),
                              collectrate.get("name")));
                        return;
                     }
                  }


                  // 校验有效期起止与缴纳期限是否匹配.
                  if(Objects.nonNull(effectivestart) && Objects.nonNull(effectiveend) && !TaxCategoryCommonUtil.checkIsDataRangeMatchPeriod(this.getView(), effectivestart, effectiveend, dynamicObject.getString("taxperiod"), row + 1)) {
                     return;
                  }

                  // 校验零散征收下的征收品目有效期外是否保存在征收子目有效期内.
                  if (Objects.nonNull(collectitem) && Objects.nonNull(collectrate)) {
                     // Same containment test against the selected collectitem's validity dates; it
                     // runs only when a collectrate is also chosen, whose name fills the message.
                     Date validfrom = collectitem.getDate("validfrom");
                     Date expired = collectitem.getDate("expired");
                     boolean include = includeTime(effectivestart, effectiveend,
                           validfrom, expired);
                     if (!include) {
                        this.getView().showErrorNotification(String.format(
                              ResManager.loadKDString(
                                    "%s有效期起止不包含在征收子目有效期起止范围内",
                                    "TaxCategoryQtsfDialogPlugin_6", "taxc-tctb-formplugin", new Object[0]),
                              collectrate.get("name")));
                        return;
                     }
                  }

                  // 校验必填字段是否填写
                  for (Map.Entry<String, String> entry : qtsfFieldInfos.entrySet()) {
                     if(null == dynamicObject.get(entry.getKey()) || "".equals(dynamicObject.get(entry.getKey()))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写第%1$s行：%2$s", "TaxCategoryQtsfDialogPlugin_7", "taxc-tctb-formplugin", new Object[0]), seq, entry.getValue()));
                        return;
                     }
                  }
                  // Rows are grouped by collectrate "number" with their dates as formatted strings
                  // for the overlap pass below.
                  if (!Objects.isNull(collectrate)) {
                     String number = (String) collectrate.get("number");
                     getCollectrateMap(collectrateMap, number, effectivestart, effectiveend);
                  }
               }

               // Every ordered pair (i, j) with i != j is tested, so each pair is compared in both
               // directions; match handles an open end differently depending on its side. Example:
               // A runs January to June, B starts in June with no end: match(A, B) finds B's start
               // not after A's end and reports overlap.
               for (Map.Entry<String, List<Map<String, String>>> entryMap : collectrateMap.entrySet()) {
                  List<Map<String, String>> list = entryMap.getValue();
                  if (list.size() <= 1) {
                     continue;
                  }
                  for (int i = 0; i < list.size(); i++) {
                     String effectivestart0 = list.get(i).get("effectivestart");
                     String effectiveend0 = list.get(i).get("effectiveend");
                     for (int j = 0; j < list.size(); j++) {
                        if (i == j) {
                           continue;
                        }
                        String effectivestart1 = list.get(j).get("effectivestart");
                        String effectiveend1 = list.get(j).get("effectiveend");
                        boolean flag = match(effectivestart0, effectiveend0, effectivestart1, effectiveend1);
                        if (flag) {
                           this.getView().showErrorNotification(String.format(
                                 ResManager.loadKDString(
                                       "在同一有效期起止范围内，存在两个或以上相同征收品目。",
                                       "TaxCategoryQtsfDialogPlugin_8", "taxc-tctb-formplugin", new Object[0])));
                           return;
                        }
                     }
                  }
               }
               // The parent's rows are deleted and recreated rather than merged, so their count
               // and order follow this dialog exactly, using the same positional index reuse as
               // afterCreateNewData.
               parentModel.deleteEntryData("qtsfentity");
               int[] rows = parentModel.batchCreateNewEntryRow("qtsfentity", entryEntity.size());

               for(int row : rows) {
                  parentModel.setValue("collectrate", entryEntity.get(row).get("collectrate"), row);
                  parentModel.setValue("collectsubrate", entryEntity.get(row).get("collectsubrate"), row);
                  parentModel.setValue("taxperiod", entryEntity.get(row).get("taxperiod"), row);
                  parentModel.setValue("amountrate", entryEntity.get(row).get("amountrate"), row);
                  parentModel.setValue("effectivestart", entryEntity.get(row).get("effectivestart"), row);
                  parentModel.setValue("effectiveend", entryEntity.get(row).get("effectiveend"), row);
                  parentModel.setValue("collectitem", entryEntity.get(row).get("collectitem"), row);
               }
            } else {
               // With no rows left in the dialog, the parent's list is cleared.
               parentModel.deleteEntryData("qtsfentity");
            }
         }

         // The local key is set by propertyChanged and beforeDeleteRow; it is merged into the
         // parent's cache as a comma-separated list, adding "qtsf" only once.
         if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get("taxtypechange"))) {
            IPageCache parentPageCahce = this.getView().getParentView().getPageCache();
            String taxtypechange = parentPageCahce.get("taxtypechange");
            if(EmptyCheckUtils.isEmpty(taxtypechange)) {
               taxtypechange = "qtsf";
            } else if(taxtypechange.indexOf("qtsf") < 0) {
               taxtypechange = taxtypechange + "," + "qtsf";
            }

            parentPageCahce.put("taxtypechange", taxtypechange);
         }

         // Close also happens when no "index" was passed, in which case only the cache merge above
         // takes effect.
         this.getView().close();
      }

   }

   /**
    * A row deletion marks this dialog as changed so a later submit passes the flag to the parent.
    */
   public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
      this.getPageCache().put("taxtypechange", "qtsf");
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      // Every property change reaching this handler marks the cache, before the key is inspected.
      this.getPageCache().put("taxtypechange", "qtsf");
      String key = e.getProperty().getName();
      // Only the first change-set entry is read; its row index decides which entry row the logic
      // below acts on.
      Object oldValue = e.getChangeSet()[0].getOldValue();
      Object newValue = e.getChangeSet()[0].getNewValue();
      int index = e.getChangeSet()[0].getRowIndex();
      if ("taxperiod".equals(key)) {
         // The per-time "count" period is allowed only for collectrate numbers in this two-item
         // list.
         List<String> useCountSet = Arrays.asList("0086", "0091");
         DynamicObject collectRate = (DynamicObject) getModel().getValue("collectrate", index);
         // Nothing is checked until both an item and a new period exist, which also covers the
         // null written when collectrate changes.
         if (collectRate == null || newValue == null) {
            return;
         }
         if ("count".equals(newValue.toString()) && !useCountSet.contains(collectRate.getString("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("此征收品目不能选择按次申报",
                    "TaxCategoryQtsfDialogPlugin_9", "taxc-tctb-formplugin", new Object[0]));
            // Restores the previous period on the same row, undoing the rejected choice.
            this.getModel().setValue("taxperiod", oldValue, index);
         }
      } else if ("collectrate".equals(key)) {
         // Changing the item clears the period on that row, so a "count" period accepted for one
         // item cannot stay on another.
         this.getModel().setValue("taxperiod", null, index);
      } else if ("effectivestart".equals(key)) {
         if (newValue == null) {
            return;
         }
         Date effectivestart = (Date) newValue;
         // The chosen start is replaced by DateUtils.getFirstDateOfMonth's result; no row index is
         // passed to this setValue.
         this.getModel().setValue(key, DateUtils.getFirstDateOfMonth(effectivestart));
      } else if ("effectiveend".equals(key)) {
         if (newValue == null) {
            return;
         }
         Date effectiveend = (Date) newValue;
         // Likewise the end is replaced by DateUtils.getLastDateOfMonth's result, before the
         // period check runs at submit.
         this.getModel().setValue(key, DateUtils.getLastDateOfMonth(effectiveend));
      }
   }

   /**
    * Appends one start/end pair to the list for number, creating the list on first sight; a null
    * number is just another HashMap key.
    */
   private void getCollectrateMap(Map<String, List<Map<String, String>>> collectrateMap,String number,
                                  Date effectivestart,Date effectiveend) {
      Map<String, String> dateMap = new HashMap<>();
      dateMap.put("effectivestart", DateUtils.format(effectivestart));
      dateMap.put("effectiveend", DateUtils.format(effectiveend));
      if (Objects.isNull(collectrateMap.get(number))) {
         List<Map<String, String>> list = new ArrayList<>();
         list.add(dateMap);
         collectrateMap.put(number, list);
      } else {
         List<Map<String, String>> numberList = collectrateMap.get(number);
         numberList.add(dateMap);
      }

   }

   /**
    * 判断两个有效期是否交叉
    *
    * @param projectStartTime1 有效期 1 起始时间
    * @param projectEndTime1   有效期 1 截至时间
    * @param projectStartTime2 有效期 2 起始时间
    * @param projectEndTime2   有效期 2 截至时间
    * @return 交叉返回 true
    */
   private boolean match (String projectStartTime1, String projectEndTime1,
                          String projectStartTime2, String projectEndTime2) {
      LocalDate startTime1 = formatDate(projectStartTime1);
      LocalDate endTime1 = formatDate(projectEndTime1);
      LocalDate startTime2 = formatDate(projectStartTime2);
      LocalDate endTime2 = formatDate(projectEndTime2);
      // A missing start on either side means no overlap is reported for the pair.
      if (Objects.isNull(startTime1) || Objects.isNull(startTime2)) {
         return false;
      }
      // Two ranges with starts and no ends always overlap.
      if (Objects.isNull(endTime1) && Objects.isNull(endTime2)) {
         return true;
      }

      // Only the first range is open: the second end must be strictly after the first start, so a
      // shared day is missed here but caught when the outer loop swaps the pair into the branch
      // below.
      if (Objects.isNull(endTime1) && Objects.nonNull(endTime2) && Objects.nonNull(startTime1)) {
         return endTime2.isAfter(startTime1);
      }
      if (Objects.nonNull(endTime1) && Objects.isNull(endTime2) && Objects.nonNull(startTime2)) {
         return !startTime2.isAfter(endTime1);
      }
      // Both closed: bounds are inclusive, so ranges sharing a boundary day collide; e.g. January
      // to March and March to June overlap in March.
      return !(startTime2.isAfter(endTime1) || startTime1.isAfter(endTime2));
   }

   private LocalDate formatDate(String date) {
      if (StringUtils.isBlank(date)) {
         return null;
      }
      // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws DateTimeParseException
      // otherwise, so callers' strings must come in that form.
      return LocalDate.parse(date);
   }

   /**前一对时间必须完全包含在后一对时间范围内。
    * @param effectivestart            有效期起
    * @param effectiveend              有效期止
    * @param validfrom                 范围的起始日期
    * @param expired                   范围的截止日期
    * @return  包含返回 true ，不包含返回 false
    */
   private boolean includeTime(Date effectivestart,Date effectiveend,Date validfrom, Date expired) {
      LocalDate startDate1 = formatDate(DateUtils.format(effectivestart));
      LocalDate endDate1 = formatDate(DateUtils.format(effectiveend));
      LocalDate startDate2 = formatDate(DateUtils.format(validfrom));
      LocalDate endDate2 = formatDate(DateUtils.format(expired));
      // A missing start on the row or on the reference range counts as contained, so the check
      // passes.
      if (Objects.isNull(startDate1) || Objects.isNull(startDate2)) {
         return true;
      }
      // An open-ended reference range only needs the row to start on or after its start.
      if (Objects.isNull(endDate2)) {
         return startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2);
      }

      // An open row end can never fit inside a bounded reference range.
      if (Objects.isNull(endDate1) && Objects.nonNull(endDate2)) {
         return false;
      }
      // Both bounds inclusive: a row from January to June inside a reference of January to
      // December is true; a row ending after the reference end is false.
      return (startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2) ) && (
            endDate2.isAfter(endDate1) || endDate1.isEqual(endDate2) );

   }

}
