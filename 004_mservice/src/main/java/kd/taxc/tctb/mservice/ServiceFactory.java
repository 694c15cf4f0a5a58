/*
 * Maps short service names to implementation class names and hands out one cached instance per
 * name. getService looks the name up in a fixed table filled at class load. On the first request
 * it creates the instance by reflection; later calls get that same object, so each implementation
 * is shared across all callers and threads.
 */
package kd.taxc.tctb.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 税务基础资料(tctb)微服务工厂：服务名(接口简称) -> 实现类
 */
public class ServiceFactory {

    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    /**
     * A concurrent map, so computeIfAbsent creates at most one instance per name even when several
     * threads ask at once.
     */
    private static final Map<String, Object> SERVICE_INSTANCES = new ConcurrentHashMap<>(16);

    static {
        SERVICE_MAP.put("TaxcMainMService", "kd.taxc.tctb.mservice.taxcmain.TaxcMainMServiceImpl");
        SERVICE_MAP.put("TaxcMainCreditMService", "kd.taxc.tctb.mservice.taxcmain.TaxcMainCreditMserviceImpl");
        SERVICE_MAP.put("TaxcOrgGroupMService", "kd.taxc.tctb.mservice.taxcorggroup.TaxcOrgGroupMServiceImpl");
        SERVICE_MAP.put("ProvisionPlanMService", "kd.taxc.tctb.mservice.provision.ProvisionPlanMServiceImpl");
        SERVICE_MAP.put("ProvisionSharePlanMService", "kd.taxc.tctb.mservice.provision.ProvisionSharePlanMServiceImpl");
        SERVICE_MAP.put("TaxcLicenseCheckMService", "kd.taxc.tctb.mservice.license.TaxcLicenseCheckMServiceImpl");
        SERVICE_MAP.put("TaxcTaxPlanMService", "kd.taxc.tctb.mservice.taxplan.TaxPlanMServiceImpl");
        SERVICE_MAP.put("TaxcYearMService", "kd.taxc.tctb.mservice.taxcyear.TaxcYearMServiceImpl");
        SERVICE_MAP.put("TaxSupplierMService", "kd.taxc.tctb.mservice.taxsupplier.TaxSupplierMServiceImpl");
        SERVICE_MAP.put("TaxtypeCardService", "kd.taxc.tctb.mservice.taxinfo.TaxtypeCardServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * 根据服务名获取服务实例
     *
     * @param serviceName 服务名(接口简称)，如 TaxcMainMService
     * @return 服务实现实例
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unregistered name fails with a business exception instead of returning null.
        if (className == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务%s未注册。", "ServiceFactory_0", "taxc-tctb-mservice"), serviceName));
        }
        return SERVICE_INSTANCES.computeIfAbsent(serviceName, name -> {
            try {
                // Needs a no-argument constructor that reflection can call. Any reflective failure
                // is rethrown as a business exception, and because computeIfAbsent records nothing
                // when its function throws, the next call tries again.
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("服务%s创建失败：%s", "ServiceFactory_1", "taxc-tctb-mservice"), serviceName, e.getMessage()));
            }
        });
    }
}
