/*
 * Builds the runtime fragment tree for a portal description. Each top-level fragment entry is
 * built under one new SreeRootFragment and added to it as a child.
 */
package fendato.sree.web.dashboard.pluto;

import java.util.Iterator;

import javax.servlet.ServletConfig;

import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.apache.pluto.portalImpl.om.page.impl.FragmentImpl;
import org.apache.pluto.portalImpl.om.page.impl.PortalImpl;

public class SreePortal extends PortalImpl {
	/**
	 * Builds a Root Fragment hierarchy based on the Portal's Entity
    * representation (fragment) hierarchy.
	 */
	@Override
	public RootFragment build(ServletConfig servletConfig)
		throws Exception
	{
      RootFragment root = new SreeRootFragment(servletConfig);
      Fragment entity = null;

		for(Iterator iter = getFragments().iterator(); iter.hasNext();) {
			FragmentImpl fragment = (FragmentImpl) iter.next();
			// The root is passed as parent while building, so every entry's subtree hangs under
			// the same root; entries whose build returns null are left out.
			entity = fragment.build(servletConfig, root);

            if(entity != null) {
               root.addChild(entity);
            }
		}

		return root;
	}
}
