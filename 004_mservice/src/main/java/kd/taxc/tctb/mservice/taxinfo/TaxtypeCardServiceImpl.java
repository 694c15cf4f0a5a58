/*
 * Compares tax-type cards of tax entities and writes verified tax-type data into them. compare
 * finds the card for each "orgId,taxType" argument among the tax entity's categoryentryentity rows
 * and lists the fields whose text differs. convert groups verification record ids by organization
 * and runs the conversion once per organization. save first adds disabled cards for verified tax
 * types the entity lacks, then runs the same conversion. The conversion calls
 * TaxtypeCardConvertConsumer in-process with a JSON message and counts as done only if the
 * consumer acknowledges it. Both convert and save return JSON strings with success and message.
 */
package kd.taxc.tctb.mservice.taxinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.business.enums.szyh.VerificationTaxTypeEnums;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardConvertConsumer;
import kd.taxc.tctb.mservice.api.taxinfo.TaxtypeCardService;

import org.apache.commons.lang3.StringUtils;

/**
 * 税种卡片相关服务实现
 * <p>
 * 税种核定数据(tctb_taxtype_verify)写入纳税主体税种卡片的逻辑由 TaxtypeCardConvertConsumer 提供，本服务按组织组装消息后交由其处理。
 */
public class TaxtypeCardServiceImpl implements TaxtypeCardService {

    private static final Log logger = LogFactory.getLog(TaxtypeCardServiceImpl.class);

    private static final String TAX_MAIN = "tctb_tax_main";

    private static final String TAXTYPE_VERIFY = "tctb_taxtype_verify";

    /**
     * 税种核定数据上的组织字段
     */
    private static final String VERIFY_ORG = "org";

    /**
     * 比对的税种卡片属性
     */
    private static final List<String> CARD_FIELDS = Arrays.asList("enable", "deadline", "orgplace", "cswhjssenable", "jyffjenable", "dfjyffjenable");

    /**
     * 比对两个税种卡片的差异，并生成变量替换后的差异信息
     *
     * @param param1 orgId + "," + 税种
     * @param param2 orgId + "," + 税种
     * @return 差异信息，无差异时为空串
     */
    @Override
    public String compare(String param1, String param2) {
        DynamicObject card1 = getTaxTypeCard(param1);
        DynamicObject card2 = getTaxTypeCard(param2);
        // When both cards are missing, the message names param1.
        if (card1 == null || card2 == null) {
            return String.format(ResManager.loadKDString("未查询到税种卡片信息：%s", "TaxtypeCardServiceImpl_0", "taxc-tctb-mservice"),
                    card1 == null ? param1 : param2);
        }
        List<String> diffs = new ArrayList<>(CARD_FIELDS.size());
        for (String field : CARD_FIELDS) {
            String value1 = getCardValue(card1, field);
            String value2 = getCardValue(card2, field);
            // Values compare as text, and getCardValue turns null into "", so null and empty count
            // as equal; for example, enable "1" against "0" adds "enable：1 → 0" with the default
            // pattern.
            if (!StringUtils.equals(value1, value2)) {
                diffs.add(String.format(ResManager.loadKDString("%1$s：%2$s → %3$s", "TaxtypeCardServiceImpl_1", "taxc-tctb-mservice"),
                        field, value1, value2));
            }
        }
        // Returns an empty string when no field differs.
        return String.join(";", diffs);
    }

    /**
     * 将比对不一致的税种核定数据写入纳税主体的税种卡片
     *
     * @param text 税种核定数据(tctb_taxtype_verify)id的JSON数组
     * @return 处理结果JSON：success、message
     */
    @Override
    public String convert(String text) {
        List<Long> ids = parseIds(text);
        if (ids.isEmpty()) {
            return result(true, ResManager.loadKDString("没有需要转换的数据。", "TaxtypeCardServiceImpl_2", "taxc-tctb-mservice"));
        }
        DynamicObject[] verifyObjs = BusinessDataServiceHelper.load(TAXTYPE_VERIFY, "id," + VERIFY_ORG,
                new QFilter[]{new QFilter("id", "in", ids)});
        // Example: ids 1 and 2 with org 100 and id 3 with org 200 give {100:[1,2], 200:[3]}, so
        // the conversion runs twice.
        Map<Long, List<Long>> orgIds2VerifyIds = new LinkedHashMap<>(8);
        for (DynamicObject verifyObj : verifyObjs) {
            DynamicObject org = verifyObj.getDynamicObject(VERIFY_ORG);
            // Records without an org, and ids that match no record, are left out.
            if (org != null) {
                orgIds2VerifyIds.computeIfAbsent(org.getLong("id"), k -> new ArrayList<>(8)).add(verifyObj.getLong("id"));
            }
        }
        if (orgIds2VerifyIds.isEmpty()) {
            return result(false, String.format(ResManager.loadKDString("未查询到税种核定数据的组织：%s", "TaxtypeCardServiceImpl_3", "taxc-tctb-mservice"), text));
        }
        List<String> failOrgs = new ArrayList<>(2);
        for (Map.Entry<Long, List<Long>> entry : orgIds2VerifyIds.entrySet()) {
            // A failing org does not stop the others; all failed org ids are reported together at
            // the end.
            if (!doConvert(String.valueOf(entry.getKey()), entry.getValue())) {
                failOrgs.add(String.valueOf(entry.getKey()));
            }
        }
        if (failOrgs.isEmpty()) {
            return result(true, ResManager.loadKDString("转换成功。", "TaxtypeCardServiceImpl_4", "taxc-tctb-mservice"));
        }
        return result(false, String.format(ResManager.loadKDString("组织%s的税种卡片转换失败。", "TaxtypeCardServiceImpl_5", "taxc-tctb-mservice"), String.join(",", failOrgs)));
    }

    /**
     * 税种卡片保存（若存在税种则更新税种，没有则添加）
     *
     * @param orgid      组织id
     * @param datanumber 税种核定数据(tctb_taxtype_verify)id，JSON数组或以逗号分隔
     * @return 处理结果JSON：success、message
     */
    @Override
    public String save(String orgid, String datanumber) {
        List<Long> ids = parseIds(datanumber);
        // A blank org id, or no parseable ids, fails before any lookup.
        if (StringUtils.isBlank(orgid) || ids.isEmpty()) {
            return result(false, ResManager.loadKDString("组织和税种核定数据不能为空。", "TaxtypeCardServiceImpl_6", "taxc-tctb-mservice"));
        }
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgid.trim()))});
        if (taxOrgMain == null) {
            return result(false, String.format(ResManager.loadKDString("组织%s没有纳税主体，不能保存税种卡片。", "TaxtypeCardServiceImpl_9", "taxc-tctb-mservice"), orgid));
        }
        // 核定的税种没有税种卡片时先添加（未启用），由转换写入核定信息
        DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getPkValue(), TAX_MAIN);
        // The full tax entity is loaded so its card rows can be edited and saved.
        DynamicObjectCollection cards = taxMain.getDynamicObjectCollection("categoryentryentity");
        int cardCount = cards.size();
        // Only verification records with infotype "0", levytype "zxsb" and an expiry date no
        // earlier than now can add cards; the conversion below still receives every parsed id.
        for (DynamicObject verifyObj : BusinessDataServiceHelper.load(TAXTYPE_VERIFY, "id,zsxm", new QFilter[]{new QFilter("id", "in", ids)
                .and("infotype", "=", "0").and("levytype", "=", "zxsb").and("expirydate", ">=", new Date())})) {
            // A record without zsxm, or whose number the enum maps to no type, adds nothing.
            String taxType = verifyObj.getDynamicObject("zsxm") == null ? null : VerificationTaxTypeEnums.getTypeByNumber(verifyObj.getDynamicObject("zsxm").getString("number"));
            // The check also covers rows added earlier in this loop, so two records of the same
            // tax type add only one card.
            if (taxType != null && cards.stream().noneMatch(card -> taxType.equals(card.getString("taxtype")))) {
                DynamicObject card = cards.addNew();
                card.set("taxtype", taxType);
                card.set("enable", "0");
            }
        }
        // Saves only when rows were added, comparing against the count taken before the loop.
        if (cards.size() > cardCount) {
            SaveServiceHelper.save(new DynamicObject[]{taxMain});
        }
        // Runs even when no card was added, using the trimmed org id.
        if (doConvert(orgid.trim(), ids)) {
            return result(true, ResManager.loadKDString("保存成功。", "TaxtypeCardServiceImpl_7", "taxc-tctb-mservice"));
        }
        return result(false, String.format(ResManager.loadKDString("组织%s的税种卡片保存失败。", "TaxtypeCardServiceImpl_8", "taxc-tctb-mservice"), orgid));
    }

    /**
     * 交由税种卡片转换消费者处理一个组织的税种核定数据
     *
     * @return 是否处理成功
     */
    private boolean doConvert(String orgId, List<Long> verifyIds) {
        // Message shape is {"orgId":"100","pkIds":[1,2]}.
        Map<String, Object> message = new LinkedHashMap<>(2);
        message.put("orgId", orgId);
        message.put("pkIds", verifyIds);
        // For example, org 100 gives the id "TaxtypeCardServiceImpl_100".
        String messageId = TaxtypeCardServiceImpl.class.getSimpleName() + "_" + orgId;
        ResultAcker acker = new ResultAcker();
        // Runs synchronously on this thread with resend set to false, so the acker holds the
        // consumer's decision once onMessage returns.
        new TaxtypeCardConvertConsumer().onMessage(JSON.toJSONString(message), messageId, false, acker);
        if (!acker.acked) {
            logger.info("TaxtypeCardServiceImpl convert not done, orgId:" + orgId + ", discarded:" + acker.discarded);
        }
        // Success only on ack; a discard, or no call at all, counts as failure.
        return acker.acked;
    }

    private static DynamicObject getTaxTypeCard(String param) {
        // Blank text, text without a comma, or a non-numeric org part gives null; any text after a
        // second comma is ignored.
        if (StringUtils.isBlank(param) || param.indexOf(',') < 0) {
            return null;
        }
        String[] values = param.split(",");
        String orgId = values[0].trim();
        String taxType = values[1].trim();
        if (!StringUtils.isNumeric(orgId)) {
            return null;
        }
        DynamicObject taxOrgMain = BusinessDataServiceHelper.loadSingle(TAX_MAIN, "id",
                new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        if (taxOrgMain == null) {
            return null;
        }
        // The full entity is loaded to reach its card rows; the first card whose taxtype equals
        // the requested one is returned, or null if none matches.
        DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(taxOrgMain.getLong("id"), TAX_MAIN);
        DynamicObjectCollection cards = taxMain.getDynamicObjectCollection("categoryentryentity");
        int cardCount = cards.size();
        if (cards == null) {
            return null;
        }
        return cards.stream().filter(card -> Objects.equals(taxType, card.getString("taxtype"))).findFirst().orElse(null);
    }

    private static String getCardValue(DynamicObject card, String field) {
        // Property names the card lacks give "" instead of an error.
        if (!card.containsProperty(field)) {
            return "";
        }
        Object value = card.get(field);
        return value == null ? "" : value.toString();
    }

    private static List<Long> parseIds(String text) {
        List<Long> ids = new ArrayList<>(8);
        if (StringUtils.isBlank(text)) {
            return ids;
        }
        String value = text.trim();
        // Accepts either a JSON array or comma-separated text. Items that are not plain digits
        // after trimming are dropped, so "[1,\"2\",\"x\"]" and "1, 2,x" both give [1, 2], and
        // negative numbers are dropped as well.
        List<Object> values = value.startsWith("[") ? JSON.parseArray(value, Object.class)
                : new ArrayList<>(Arrays.asList((Object[]) value.split(",")));
        for (Object item : values) {
            if (item != null && StringUtils.isNumeric(item.toString().trim())) {
                ids.add(Long.valueOf(item.toString().trim()));
            }
        }
        return ids;
    }

    private static String result(boolean success, String message) {
        // The fixed key order gives {"success":...,"message":...}.
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("success", success);
        result.put("message", message);
        return JSON.toJSONString(result);
    }

    /**
     * 记录消费者的确认结果
     */
    private static class ResultAcker implements MessageAcker {
        /**
         * Both flags start false, and both can become true if the consumer calls ack and discard;
         * only acked decides the outcome.
         */
        private boolean acked = false;
        private boolean discarded = false;

        @Override
        public void ack(String messageId) {
            acked = true;
        }

        @Override
        public void discard(String messageId) {
            discarded = true;
        }
    }
}
