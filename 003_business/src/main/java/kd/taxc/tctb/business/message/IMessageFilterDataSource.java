package kd.taxc.tctb.business.message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息提醒任务的数据源过滤
 * 提醒任务按规则分录中的数据源及过滤条件取数，再按组织找到接收人并组装提醒内容
 */
public interface IMessageFilterDataSource {

    /**
     * 过滤提醒任务各数据源中符合条件的数据行
     *
     * @param task 提醒任务
     * @return 外层key为组织id，里层key为数据源，里层list为对应数据源的数据行
     */
    Map<Long, Map<String, List<DynamicObject>>> filterDataSource(DynamicObject task);

    /**
     * 获取组织下提醒任务的消息接收人
     *
     * @param orgId 组织id
     * @param task  提醒任务
     * @return 接收人用户id
     */
    Set<Long> getMessageReceiver(Long orgId, DynamicObject task);

    /**
     * 构建组织的提醒内容
     *
     * @param orgId  组织id
     * @param task   提醒任务
     * @param values 组织下各数据源的数据行
     * @return 提醒内容
     */
    List<? super RemindTaskRequest> buildRemindTaskDto(Long orgId, DynamicObject task, Map<String, List<DynamicObject>> values);
}
