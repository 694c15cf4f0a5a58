// Stand-in for the Kingdee tax module's change-model operation plug-in bound on a change bill's audit (write-back to the source bill).
package kd.taxc.bdtaxr.opplugin.changemodel;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.stub.MetadataFiles;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService;

/**
 * Listed last under a change bill's "audit" operation in its metadata, which names the bill it changes under the key
 * "sourceEntity" (e.g. tctb_xorg_group: "sourceEntity": "tctb_org_group_latest"). Once the audit has passed its
 * validators and the change bills are audited, it applies them to their source bills through
 * {@link BillTransferService#transferToSrcBill}.
 */
public class XBillAuditTransferOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String changeEntity = this.billEntityType == null ? null : this.billEntityType.getName();
        JSONObject metadata = changeEntity == null ? null : MetadataFiles.read(changeEntity);
        String sourceEntity = metadata == null ? null : metadata.getString("sourceEntity");
        if (sourceEntity != null && e.getDataEntities() != null) {
            new BillTransferService().transferToSrcBill(e.getDataEntities(), sourceEntity);
        }
    }
}
