package kd.taxc.tctb.mservice.api.taxinfo;

/**
 * @Description : 税种卡片相关tbm服务
 */
public interface TaxtypeCardService {
    /**
     * 比对两个税种卡片的差异，并生成变量替换后的差异信息
     * @param param1：orgId+ ","+taxTypeId一起传入进行比对
     * @param param2：orgId+ ","+taxTypeId一起传入进行比对
     */
    String compare(String param1, String param2);

    /**
     * 税种卡片变量替换
     * @param text 需要替换税种的原信息
     */
    String convert(String text);

    /**
     * 税种卡片保存（若存在税种则更新税种，没有则添加）
     */
    String save(String orgid, String datanumber);
}
