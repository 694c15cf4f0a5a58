/*
 * Edits one row of a parent form's tax-category entry in a dialog, with the row given by the
 * "index" custom parameter. When data is created, it copies that row's fields from the parent
 * model and shows, hides or enables controls according to the row's tax type. Later field changes
 * adjust defaults and whether the taxable income rate must be entered. Clicking btnok writes the
 * dialog values back through setModelValue and closes the dialog. For zzs rows with changed
 * deadline, taxpayer type or farm deduction, it may instead open a tctb_choose_period modal with
 * parameters built by setCustomValue. When no index was passed, none of the handlers do anything.
 */
package kd.taxc.tctb.formplugin.org;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.common.showpage.PageShowCommon;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;
import kd.taxc.tctb.business.util.UpgradeUtil;

public class TaxCategoryDialogPlugin extends AbstractFormPlugin {

    /**
     * Written to only when afterCreateNewData meets a tax type its switch does not handle.
     */
    private static Log logger = LogFactory.getLog(TaxCategoryDialogPlugin.class);

    /**
     * Form id of the period-choice modal that click opens for zzs rows with existing upgrade data
     * and a nonzero max version.
     */
    private static final String TCTB_CHOOSE_PERIOD = "tctb_choose_period";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        if (index != null) {
            // The taxpayer type panel starts hidden, and only the zzs case below makes it visible
            // again.
            getView().setVisible(Boolean.FALSE, "taxpayertypeflex");
            getView().setEnable(Boolean.TRUE, "deadline");
            // Both are enabled before the switch because the zzs case may lock levytype again for
            // ybnsr.
            getView().setEnable(Boolean.TRUE, "levytype");
            IDataModel parentModel = getView().getParentView().getModel();
            String taxType = (String) parentModel.getValue("taxtype", index);
            getModel().setValue("taxtype", parentModel.getValue("taxtype", index));
            getModel().setValue("levytype", parentModel.getValue("levytype", index));
            getModel().setValue("deadline", parentModel.getValue("deadline", index));
            getModel().setValue("taxpayertype", parentModel.getValue("taxpayertype", index));
            getModel().setValue("enable", parentModel.getValue("enable", index));
            getModel().setValue("farmdeducttype", parentModel.getValue("farmdeducttype", index));
            getModel().setValue("approvedcollectionmethod", parentModel.getValue("approvedcollectionmethod", index));
            getModel().setValue("taxableincometaxrate", parentModel.getValue("taxableincometaxrate", index));
            // The layout follows the parent row's tax type. For example, a qysds row shows the
            // deadline panel, hides acsb and aqhz, and sets the rate field's must-input flag.
            switch (taxType) {
                case "zzs":
                    getView().setVisible(Boolean.TRUE, "deadlineflex");
                    getView().setVisible(Boolean.TRUE, "taxpayertypeflex");
                    getView().setVisible(Boolean.FALSE, "acsb");
                    getView().setVisible(Boolean.FALSE, "aqhz");
                    if ("ybnsr".equals(parentModel.getValue("taxpayertype", index)))
                        getView().setEnable(Boolean.FALSE, "levytype");
                    getView().setVisible(Boolean.FALSE, "residenttypeflex");
                    break;
                case "qysds":
                    getView().setVisible(Boolean.TRUE, "deadlineflex");
                    getView().setVisible(Boolean.FALSE, "acsb");
                    getView().setVisible(Boolean.FALSE, "aqhz");
                    // Unlike the other fields, residenttype is read from the parent without a row
                    // index. It must be set before the next line, because
                    // isRateApprovedCollectionMethod reads residenttype from this dialog's model.
                    getModel().setValue("residenttype", parentModel.getValue("residenttype"));
                    // The rate field is mandatory only for rate-income or rate-cost methods that
                    // also meet that method's tax, resident and levy type conditions.
                    if (isRateApprovedCollectionMethod(getModel().getDataEntity().getString("approvedcollectionmethod"))) {
                        setMustInput(Boolean.TRUE, new String[]{"taxableincometaxrate"});
                        break;
                    }
                    setMustInput(Boolean.FALSE, new String[]{"taxableincometaxrate"});
                    break;
                case "yhs":
                    getView().setVisible(Boolean.FALSE, "deadlineflex");
                    getView().setVisible(Boolean.FALSE, "levytypeflex");
                    getView().setVisible(Boolean.TRUE, "aqhz");
                    getView().setVisible(Boolean.FALSE, "ajsb");
                    getView().setVisible(Boolean.FALSE, "czzs");
                    break;
                case "tdzzs":
                    getView().setVisible(Boolean.FALSE, "deadlineflex");
                    getView().setVisible(Boolean.FALSE, "levytypeflex");
                    getView().setVisible(Boolean.FALSE, "residenttypeflex");
                    getView().setVisible(Boolean.FALSE, "aqhz");
                    getView().setVisible(Boolean.FALSE, "ajsb");
                    getView().setVisible(Boolean.FALSE, "czzs");
                    break;
                default:
                    // An unknown tax type keeps the default layout set above the switch.
                    logger.error("no such a taxType!");
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        if (index != null) {
            // These are re-enabled on every field change. Only a change of taxpayertype to ybnsr,
            // in the zzs branch, locks levytype again.
            getView().setEnable(Boolean.TRUE, "deadline");
            getView().setEnable(Boolean.TRUE, "levytype");
            IDataModel parentModel = getView().getParentView().getModel();
            String taxType = (String) parentModel.getValue("taxtype", index);
            if ("zzs".equals(taxType)) {
                if ("taxpayertype".equals(e.getProperty().getName()))
                    if ("ybnsr".equals(e.getChangeSet()[0].getNewValue())) {
                        getModel().setValue("deadline", "aysb");
                        getModel().setValue("levytype", "czzs");
                        getView().setEnable(Boolean.FALSE, "levytype");
                    } else if ("xgmnsr".equals(e.getChangeSet()[0].getNewValue())) {
                        getModel().setValue("deadline", "ajsb");
                        getModel().setValue("levytype", "czzs");
                    }
            } else if ("qysds".equals(taxType)) {
                if ("approvedcollectionmethod".equals(e.getProperty().getName())) {
                    if (isRateApprovedCollectionMethod((String)e.getChangeSet()[0].getNewValue()))
                        setMustInput(Boolean.TRUE, new String[]{"taxableincometaxrate"});
                    else {
                        // When the method no longer needs a rate, the stored rate is cleared as
                        // well as made optional.
                        setMustInput(Boolean.FALSE, new String[]{"taxableincometaxrate"});
                        getModel().setValue("taxableincometaxrate", null);
                    }
                } else if ("taxableincometaxrate".equals(e.getProperty().getName())) {
                    BigDecimal taxRate = (BigDecimal) e.getChangeSet()[0].getNewValue();
                    // Only rates strictly between 0 and 1 are kept. For example, 0.15 stays, while
                    // 0, 1 or 1.2 are cleared.
                    if (BigDecimal.ZERO.compareTo(taxRate) >= 0 || BigDecimal.ONE.compareTo(taxRate) <= 0)
                        getModel().setValue("taxableincometaxrate", null);
                }
            }
        }
    }

    /**
     * Returns true only when the parent's taxtype (read without a row index) is qysds, this
     * model's residenttype is jmqy, its levytype is hdzs, and the method is rate-income or
     * rate-cost. A null method gives false.
     */
    private boolean isRateApprovedCollectionMethod(String approvedCollectionMethod) {
        IDataModel parentModel = getView().getParentView().getModel();
        if ("qysds".equals(parentModel.getValue("taxtype")) && "jmqy".equals(getModel().getValue("residenttype"))
                && "hdzs".equals(getModel().getValue("levytype"))) {
            if ("rate-income".equals(approvedCollectionMethod) || "rate-cost".equals(approvedCollectionMethod)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fields with no control on this form are skipped silently.
     */
    private void setMustInput(Boolean mustInput, String[] fields) {
        for (String field : fields) {
            FieldEdit control = getControl(field);
            if (null != control)
                control.setMustInput(mustInput);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles that button alone.
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IDataModel parentModel = getView().getParentView().getModel();
            Integer index = (Integer) getView().getFormShowParameter().getCustomParam("index");
            if (index != null) {
                if ("zzs".equals(parentModel.getValue("taxtype"))) {
                    // Set when at least one of deadline, taxpayertype or farmdeducttype has a
                    // business change in the dialog.
                    boolean flag = false;
                    // The parent row's values are captured before anything is written back, so the
                    // period form receives the values as they were before the edit.
                    Object originalDeadlineValue = parentModel.getValue("deadline",index);
                    Object originalTaxpayerTypeValue = parentModel.getValue("taxpayertype",index);
                    Object originalEnableValue = parentModel.getValue("enable",index);
                    Object originalLevyTypeValue = parentModel.getValue("levytype",index);
                    Object originalFarmDeductValue = parentModel.getValue("farmdeducttype",index);
                    // If this returns null, the zzs branch does nothing and the dialog stays open.
                    Iterable<IDataEntityProperty> changeProperties = getModel().getDataEntity(true).getDataEntityState().getBizChangedProperties();
                    Map<String, Object> customParams = new HashMap<>();
                    if (null != changeProperties) {
                        DynamicObject main = parentModel.getDataEntity(true);
                        DynamicObjectCollection sub = main.getDynamicObjectCollection("categoryentryentity");
                        Iterator<IDataEntityProperty> propertyIterator = changeProperties.iterator();
                        while (propertyIterator.hasNext()) {
                            IDataEntityProperty property = propertyIterator.next();
                            // Changes to levytype or enable alone do not set the flag, so they
                            // take the direct write-back path below.
                            if (StringUtils.equals("deadline",property.getName())||StringUtils.equals("taxpayertype",property.getName())||StringUtils.equals("farmdeducttype",property.getName())){
                                customParams.put(property.getName(),getModel().getValue(property.getName()));
                                flag = true;
                            }
                        }
                        //主组织业务变更
                        if (flag){
                            // This must run before the lookup, because it puts "taxtype" into
                            // customParams, and the lookup calls toString on that value.
                            setCustomValue(parentModel, index, originalDeadlineValue, originalTaxpayerTypeValue,
                                originalFarmDeductValue, originalEnableValue, originalLevyTypeValue, customParams, main,
                                sub);
                            List<DynamicObject> executeOriginalData = UpgradeUtil.getExecuteOriginalData(customParams.get("taxtype").toString(),main.getPkValue().toString());
                            // With no upgrade data for this tax type and main record, the row is
                            // written back at once.
                            if (CollectionUtils.isEmpty(executeOriginalData)){
                                setModelValue(parentModel, index);
                                getView().close();
                            }else {
                                // A null or zero max version for the organisation means direct
                                // write-back. Otherwise the period modal opens with this plugin as
                                // its target, and this dialog stays open without writing the
                                // parent row.
                                Long maxVer = TaxVersionUtil.getMaxVer(TaxTypeComboEnum.getEnumByCode("zzs"),main.getDynamicObject("orgid").getLong("id"));
                                if (EmptyCheckUtils.isNotEmpty(maxVer)&&maxVer!=0){
                                    PageShowCommon.showForm(ShowType.Modal,TCTB_CHOOSE_PERIOD,getView(),customParams,this);
                                }else {
                                    setModelValue(parentModel, index);
                                    getView().close();
                                }
                            }

                        }else {
                            setModelValue(parentModel, index);
                            getView().close();
                        }

                    }
                } else if ("qysds".equals(parentModel.getValue("taxtype"))) {
                    if (isRateApprovedCollectionMethod(getModel().getDataEntity().getString("approvedcollectionmethod"))) {
                        BigDecimal taxableIncomeTaxRate = getModel().getDataEntity().getBigDecimal("taxableincometaxrate");
                        // A zero rate blocks saving with an error notification and keeps the
                        // dialog open.
                        if (BigDecimal.ZERO.compareTo(taxableIncomeTaxRate) == 0) {
                            getView().showErrorNotification(ResManager.loadKDString("核定征收方式为核定应税所得率时，必须录入应税所得率。", "TaxCategoryDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                            return;
                        }
                    }
                    setModelValue(parentModel, index);
                    getView().close();
                } else {
                    // Tax types other than zzs and qysds are written back with no checks.
                    setModelValue(parentModel, index);
                    getView().close();
                }
            }
        }
    }

    /**
     * Copies eight dialog fields into the parent entry row at index. Every write-back path in
     * click goes through here before closing the view.
     */
    private void setModelValue(IDataModel parentModel, Integer index) {
        parentModel.setValue("levytype", getModel().getValue("levytype"), index);
        parentModel.setValue("deadline", getModel().getValue("deadline"), index);
        parentModel.setValue("taxpayertype",  getModel().getValue("taxpayertype"), index);
        parentModel.setValue("enable", getModel().getValue("enable"), index);
        parentModel.setValue("residenttype", getModel().getValue("residenttype"), index);
        parentModel.setValue("farmdeducttype", getModel().getValue("farmdeducttype"), index);
        parentModel.setValue("approvedcollectionmethod", getModel().getValue("approvedcollectionmethod"), index);
        parentModel.setValue("taxableincometaxrate", getModel().getValue("taxableincometaxrate"), index);
    }

    /**
     * Fills customParams with the context the period-choice form receives: organisation, main id,
     * the original row values, the new values, a type code, a sequence number and an entry id.
     */
    private void setCustomValue(IDataModel parentModel, Integer index, Object originalDeadlineValue,
        Object originalTaxpayerTypeValue, Object originalFarmDeductValue, Object originalEnableValue,
        Object originalLevyTypeValue, Map<String, Object> customParams, DynamicObject main,
        DynamicObjectCollection sub) {
        customParams.put("orgid", main.getDynamicObject("orgid").getString("id"));
        customParams.put("originalDeadlineValue",originalDeadlineValue);
        customParams.put("originalTaxpayerTypeValue",originalTaxpayerTypeValue);
        customParams.put("originalEnableValue",originalEnableValue);
        customParams.put("originalLevyTypeValue",originalLevyTypeValue);
        customParams.put("originalFarmDeductValue",originalFarmDeductValue);
        customParams.put("taxtype",parentModel.getValue("taxtype"));
        // Watched fields that were not changed fall back to the original row values, so the map
        // holds all three of deadline, taxpayertype and farmdeducttype.
        if (StringUtils.isBlank(customParams.get("deadline")))
            customParams.put("deadline",originalDeadlineValue );
        if (StringUtils.isBlank(customParams.get("taxpayertype")))
            customParams.put("taxpayertype",originalTaxpayerTypeValue);
        if (StringUtils.isBlank(customParams.get("farmdeducttype")))
            customParams.put("farmdeducttype",originalFarmDeductValue);
        // The type joins taxtype with the original taxpayer type, for example "zzs" + "xgmnsr" =
        // "zzsxgmnsr". When the original deadline is ajsb for xgmnsr, it becomes "zzsxgmnsrjidu".
        customParams.put("type",customParams.get("taxtype").toString()+originalTaxpayerTypeValue);
        if ("ajsb".equals(originalDeadlineValue)&&"xgmnsr".equals(originalTaxpayerTypeValue))
            customParams.put("type",customParams.get("taxtype").toString()+originalTaxpayerTypeValue+"jidu");
        // The sequence number is the entry count plus one, so three existing rows give 4.
        customParams.put("seq",sub.size()+1);
        customParams.put("mainId",main.getLong("id"));
        // Unlike the watched fields, levytype and enable always come from the dialog, not from the
        // original row.
        customParams.put("levytype",getModel().getValue("levytype"));
        customParams.put("enable",getModel().getValue("enable"));
        // The ids of zzs entry rows pass through a Set. When several zzs rows exist, which id
        // comes first need not follow entry order. At least one zzs row is required, or get(0)
        // throws IndexOutOfBoundsException.
        List<Long> list = sub.stream().filter(v -> "zzs".equals(v.getString("taxtype"))).collect(Collectors.toSet())
            .stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        customParams.put("originalEntryId",list.get(0));
        customParams.put("index",index);
    }
}
