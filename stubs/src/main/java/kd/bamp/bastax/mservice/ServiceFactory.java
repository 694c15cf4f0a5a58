// Stand-in for the Kingdee basic-data class kd.bamp.bastax.mservice.ServiceFactory (the bastax app's service registry; written from this project's calls).
package kd.bamp.bastax.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bamp.bastax.mservice.taxorg.TaxOrgUpdateService;

/** Service name -> service object of the bastax app, as the dispatcher asks for them. */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>(2);

    static {
        SERVICES.put("TaxOrgUpdateService", new TaxOrgUpdateService());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
