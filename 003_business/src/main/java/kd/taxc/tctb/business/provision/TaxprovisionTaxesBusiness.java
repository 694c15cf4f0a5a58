/*
 * Publishes one status message per tax provision bill after an audit or unaudit. sendMessage loads
 * the bills by id and opens a publisher on the provision status queue. For each bill it logs the
 * bill and publishes a JSON object holding the id, bill number, status, entitynumber and operation
 * key, then closes the publisher. The status is read from storage at call time, so this should run
 * after the status change has been saved.
 */
package kd.taxc.tctb.business.provision;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.constant.TaxConstant;

/**
 * 计提单 业务类
 */
public class TaxprovisionTaxesBusiness {

    private static final Log logger = LogFactory.getLog(TaxprovisionTaxesBusiness.class);

    private static final String ITP_PROVISTON_TAXES = "itp_proviston_taxes";

    /**
     * 计提单审核、反审核后发出状态变更消息：计提单、其计提底稿（entitynumber）与新的单据状态
     *
     * @param pkIds 计提单id
     * @param opKey 操作标识 audit/unaudit
     */
    public static void sendMessage(Object[] pkIds, String opKey) {
        // Null or empty ids return before any query runs or any publisher is opened, so nothing is
        // sent.
        if (pkIds == null || pkIds.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ITP_PROVISTON_TAXES, "id,billno,billstatus,entitynumber",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("taxc", TaxConstant.PROVISION_TAXES_STATUS_QUEUE);
        try {
            // Ids that match no bill produce no message.
            for (DynamicObject bill : bills) {
                logger.info(String.format("TaxprovisionTaxesBusiness.sendMessage, op:%s, id:%s, billno:%s, billstatus:%s, entitynumber:%s",
                        opKey, bill.getString("id"), bill.getString("billno"), bill.getString("billstatus"), bill.getString("entitynumber")));
                // A LinkedHashMap keeps insertion order, so the JSON fields come out as id,
                // billno, billstatus, entitynumber, opKey.
                Map<String, Object> message = new LinkedHashMap<>(8);
                message.put("id", bill.getLong("id"));
                message.put("billno", bill.getString("billno"));
                message.put("billstatus", bill.getString("billstatus"));
                message.put("entitynumber", bill.getString("entitynumber"));
                message.put("opKey", opKey);
                publisher.publish(SerializationUtils.toJsonString(message));
            }
        } finally {
            // Closing in finally releases the publisher even when a publish call throws partway
            // through the loop.
            publisher.close();
        }
    }
}
