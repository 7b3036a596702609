/*
 * Gives Pluto's configuration service a property set whose insecure and secure servlet paths are
 * computed once at init from the dashboard settings. The supplied properties are attached as the
 * parent of that set.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;

import javax.servlet.ServletConfig;

import org.apache.pluto.portalImpl.services.config.ConfigServiceImpl;
import org.apache.pluto.portalImpl.util.Properties;

public class SreeConfigService extends ConfigServiceImpl {
    @Override
    public void init(ServletConfig config, Properties props) throws Exception {
        super.init(config, new DynamicServletProperties(props, config));
    }

    private static class DynamicServletProperties extends Properties {
        public DynamicServletProperties(Properties props, ServletConfig config) {
            // The context path comes from the servlet context attribute, falling back to the
            // dashboard.context setting when the attribute is absent.
            String context = (String) config.getServletContext().getAttribute("context.path");
            String uri = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard");

            if(context == null) {
                context = SreeEnv.getProperty("dashboard.context", "/sree");
            }

            if(context == null) {
                context = SreeEnv.getProperty("dashboard.context", "/sree");
            }

            // Removes the context prefix so the paths are context-relative: context /sree and uri
            // /sree/dashboard give /dashboard, while a uri outside the context is kept whole.
            if(uri.startsWith(context)) {
                uri = uri.substring(context.length());
            }

            super.add("servlet.insecure", uri);
            super.add("servlet.secure", uri);
            super.setParent(props);
        }
    }
}
