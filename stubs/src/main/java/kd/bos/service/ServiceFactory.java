// Stand-in for the Kingdee Cosmic platform class kd.bos.service.ServiceFactory (written from this project's calls).
package kd.bos.service;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;

/** Platform services by interface. */
public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return (T) new CodeRuleServiceImpl();
        }
        throw new IllegalArgumentException("no platform service " + serviceClass.getName());
    }
}
