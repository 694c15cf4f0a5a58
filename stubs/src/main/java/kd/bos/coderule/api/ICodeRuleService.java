// Stand-in for the Kingdee Cosmic platform interface kd.bos.coderule.api.ICodeRuleService (written from this project's calls).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill numbers by coding rule. */
public interface ICodeRuleService {
    String readNumber(String entityKey, DynamicObject dataEntity, String orgId);
}
