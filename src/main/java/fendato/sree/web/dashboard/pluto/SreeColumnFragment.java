package fendato.sree.web.dashboard.pluto;

import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.VersionPortable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pluto.portalImpl.aggregation.ColumnFragment;
import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.aggregation.RowFragment;
import org.apache.pluto.portalImpl.aggregation.navigation.Navigation;
import org.apache.pluto.portalImpl.core.PortalControlParameter;
import org.apache.pluto.portalImpl.core.PortalEnvironment;
import org.apache.pluto.portalImpl.core.PortalURL;

/**
 * Column fragment for portal.
 */
public class SreeColumnFragment extends ColumnFragment implements VersionPortable {
	/**
	 * Constructor required by Pluto.
	 */
	public SreeColumnFragment(String id, ServletConfig servletConfig,
		Fragment parentFragment, org.apache.pluto.portalImpl.om.page.Fragment pageFragment,
		Navigation navigation) throws Exception {
		// When the id already starts with the parent's id plus "_", that prefix is removed before
		// the id goes to the superclass. For example, parent "p1" and id "p1_c2" give "c2". Any
		// other id, or a null id or parent, passes through unchanged.
		super(id != null && parentFragment != null && parentFragment.getId() != null &&
			id.startsWith(parentFragment.getId() + "_") ?
				id.substring((parentFragment.getId().length() + 1)) : id,
					servletConfig, parentFragment, pageFragment, navigation);
	}

	/**
	 * Performs request handling for this Fragment Entity.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// Holds the markup of all children, which is then handed to the column template as
		// "column.content".
		StringBuffer contentBuf = new StringBuffer();

		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Fragment fragment = (Fragment) iter.next();
			// Each child writes into its own wrapper, so its output can be checked and wrapped
			// before it is added to the column.
			PortletResponseWrapper wres = new PortletResponseWrapper(res);

			// generates content into buffer
			fragment.service(req, wres);

			// Only portlets that produced output get their own table row and cell. Row fragments
			// and empty portlets are appended as they are.
			boolean nested = fragment instanceof PortletFragment &&
				wres.getContent().length() > 0;

			if(nested) {
				contentBuf.append("<tr><td valign=\"top\">");
			}

			contentBuf.append(wres.getContent());

			if(nested) {
				contentBuf.append("</td></tr>");
			}
		}

		// When no child produced anything, the column writes nothing at all, not even the empty
		// template.
		if(contentBuf.length() <= 0) {
			return;
		}

		// full request URL
		PortalEnvironment env = (PortalEnvironment)
			req.getAttribute("org.apache.pluto.portalImpl.core.PortalEnvironment");
		PortalURL portalUrl = env.getRequestedPortalURL();

		// create reset url control parameter
		PortalControlParameter ctlParam = new PortalControlParameter(portalUrl);
		Hashtable vector = new Hashtable();

		vector.put("column.content", contentBuf.toString());

		// When maximized, the table fills the page. Otherwise the placeholders are set to empty
		// strings so they render as nothing.
		if(PlutoUtil.isMaximized(this, req)) {
			vector.put("table.width", "width=\"100%\"");
			vector.put("table.height", "height=\"100%\"");
		}
		else {
			vector.put("table.width", "");
			vector.put("table.height", "");
		}

		PrintWriter out = res.getWriter();
		HTMLUtil.copyTemplate("/fendato/sree/web/dashboard/pluto/markup/column-fragment.html", 
			out, vector);
		out.flush();
	}

	/**
	 * Ports the child fragments of this column to the given version.
	 */
	public void port(String version) throws Exception {
		// if the row and portlet are both there, move all portlet to another
		// row so the portlets wrap correctly
		List list = new ArrayList();

		// is last fragment a portlet
		boolean portletBefore = false;
		// True once a row has been seen. Every later portlet is then given a row of its own.
		boolean rowBefore = false;
		// Starts at the number of existing rows, so new "row_N" ids continue past that count. For
		// example, with 2 existing rows the first added row is "row_3".
		int rowcnt = 0; // num of added rows

		// count existing row number
		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Object obj = iter.next();

			if(obj instanceof RowFragment) {
				rowcnt++;
			}
		}

		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Fragment fragment = (Fragment) iter.next();

			if(fragment instanceof RowFragment) {
				list.add(fragment);

				// Portlets that came before this row are held back until now. Each of them is
				// then wrapped in a new row of its own.
				if(portletBefore) {
					// wrap each listed portlet into a new row of its own
					for(int i = 0; i < list.size() - 1; i++) {
						Fragment f = (Fragment) list.remove(i);

						String rid = "row_" + (++rowcnt);
						RowFragment row = new SreeRowFragment(rid, 
							DashboardRegistry.servletConfig, this, null, null);

						row.addChild(PlutoUtil.copyFragment(f, row));
						list.add(i, row);
					}

					portletBefore = false;
				}

				rowBefore = true;
			}
			else if(fragment instanceof PortletFragment) {
				// portlet after row
				if(rowBefore) {
					String rid = "row_" + (++rowcnt);
					RowFragment row = new SreeRowFragment(rid, 
						DashboardRegistry.servletConfig, this, null, null);

					row.addChild(PlutoUtil.copyFragment(fragment, row));
					list.add(row);
				}
				else {
					// Portlets that come before any row are kept as they are, until a row turns
					// up.
					list.add(fragment);
					portletBefore = true;
				}
			}
		}

		// The children are replaced only after the whole pass, so the iteration above never sees
		// its own changes.
		getChildFragments().clear();
		getChildFragments().addAll(list);

		// Porting runs after the restructuring, so newly created rows are ported too.
		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Fragment fragment = (Fragment) iter.next();

			if(fragment instanceof VersionPortable) {
				((VersionPortable) fragment).port(version);
			}
		}
	}
}
