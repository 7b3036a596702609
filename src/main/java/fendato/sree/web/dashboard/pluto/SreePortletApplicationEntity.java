/*
 * A portlet application entity whose definition id is never stored but always derived from the
 * dashboard context setting. Registry lookups therefore always use that derived id.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;

import org.apache.pluto.om.portlet.PortletApplicationDefinition;
import org.apache.pluto.portalImpl.om.entity.impl.PortletApplicationEntityImpl;
import org.apache.pluto.portalImpl.services.ConfigurationException;
import org.apache.pluto.portalImpl.services.portletdefinitionregistry.PortletDefinitionRegistry;
import org.apache.pluto.portalImpl.util.ObjectID;

public class SreePortletApplicationEntity extends PortletApplicationEntityImpl {
   public PortletApplicationDefinition getPortletApplicationDefinition() {
      PortletApplicationDefinition portletApplicationDefinition =
         PortletDefinitionRegistry.getPortletApplicationDefinitionList().get(
			ObjectID.createFromString(getDefinitionId()));
        // Fails with ConfigurationException when no deployed application definition matches the
        // derived id.
        if(portletApplicationDefinition == null) {
            throw new ConfigurationException("Unable to find portlet application " +
               "definition. Ensure that all portlets definied within the portlet " +
               "registry are correct and have been deployed.");
        }

		return portletApplicationDefinition;
   }

   public String getDefinitionId() {
      String defId = null;
		String context = SreeEnv.getProperty("dashboard.context", "/sree");

		// Drops the leading character: /sree gives sree. A context of / or an empty one falls back
		// to sree.
		if(context.length() > 1) {
			defId = context.substring(1);
		}
		else {
			defId = "sree";
		}

		return defId;
	}

   /**
    * Any id supplied from configuration is discarded, since getDefinitionId ignores stored state.
    */
   public void setDefinitionId(String arg) {
	   // ignore
   }
}
