/*
 * Maps a tax entity's taxpayer type to the system organization's code ("1" or "2") and saves it on
 * the bos_org record. It skips changes whose effective date is still in the future and skips saves
 * that would not change the stored value.
 */
package kd.taxc.tctb.business.bosorg;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统组织服务：把税务主体的纳税人类型同步到系统组织
 */
public class BosOrgService {

    private static final Log LOGGER = LogFactory.getLog(BosOrgService.class);

    private static final String BOS_ORG = "bos_org";

    private static final String TAXPAYERTYPE = "taxpayertype";

    /**
     * 新增或更新系统组织的纳税人类型
     * 系统组织的纳税人类型：ybnsr ==> 1，xgmnsr ==> 2；生效日期晚于今天的变更暂不同步
     *
     * @param orgId         组织id
     * @param taxPayerType  纳税人类型 ybnsr/xgmnsr
     * @param effectiveDate 生效日期 yyyy-MM-dd
     */
    public void addOrUpdate(Long orgId, String taxPayerType, String effectiveDate) {
        // A null or zero id means there is no organization, so nothing is loaded.
        if (orgId == null || orgId == 0L) {
            return;
        }
        String code = toSysTaxPayerType(taxPayerType);
        if (code == null) {
            LOGGER.info("BosOrgService.addOrUpdate, unknown taxpayertype:" + taxPayerType);
            return;
        }
        // Future-dated changes are simply skipped, and this method keeps no record of them.
        if (isAfterToday(effectiveDate)) {
            return;
        }
        DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgId, BOS_ORG);
        // A missing organization is ignored, and a save happens only when the code actually
        // differs.
        if (bosOrg == null || code.equals(bosOrg.getString(TAXPAYERTYPE))) {
            return;
        }
        bosOrg.set(TAXPAYERTYPE, code);
        SaveServiceHelper.save(new DynamicObject[]{bosOrg});
    }

    private static String toSysTaxPayerType(String taxPayerType) {
        if ("ybnsr".equals(taxPayerType)) {
            return "1";
        } else if ("xgmnsr".equals(taxPayerType)) {
            return "2";
        }
        return null;
    }

    private static boolean isAfterToday(String effectiveDate) {
        // A blank or unparseable date counts as already effective, so the update goes ahead.
        if (StringUtils.isBlank(effectiveDate)) {
            return false;
        }
        try {
            String day = effectiveDate.trim();
            // Only the first ten characters are parsed as ISO yyyy-MM-dd, so a value with a time
            // part after the date still works. A date equal to today is not after today and is
            // therefore synced.
            return LocalDate.parse(day.length() > 10 ? day.substring(0, 10) : day).isAfter(LocalDate.now());
        } catch (DateTimeParseException e) {
            LOGGER.info("BosOrgService.addOrUpdate, bad effectiveDate:" + effectiveDate);
            return false;
        }
    }
}
