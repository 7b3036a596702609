/*
 * Returns one shared SreeLogger for every name or class, so all portal logging goes through the
 * same instance.
 */
package fendato.sree.web.dashboard.pluto;

import org.apache.pluto.portalImpl.services.log.LogService;
import org.apache.pluto.services.log.Logger;

public class SreeLogService extends LogService {
    public Logger getLogger(String name) {
        return logger;
    }

    @Override
    public Logger getLogger(Class clazz) {
        return logger;
    }

    private Logger logger = new SreeLogger();
}
