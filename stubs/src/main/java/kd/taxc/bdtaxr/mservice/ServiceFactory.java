// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.mservice.ServiceFactory (the bdtaxr app's service registry; written from this project's calls).
package kd.taxc.bdtaxr.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.mservice.sharingscheme.SharingSchemeAutoSharService;

/** Service name -> service object of the bdtaxr app, as the dispatcher asks for them. */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>(2);

    static {
        SERVICES.put("SharingSchemeAutoSharService", new SharingSchemeAutoSharService());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
