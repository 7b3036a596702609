package fendato.sree.web.dashboard.pluto;

import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.VersionPortable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pluto.portalImpl.aggregation.ColumnFragment;
import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PageFragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.aggregation.RowFragment;
import org.apache.pluto.portalImpl.aggregation.navigation.Navigation;

/**
 * Page fragment for portal.
 */
public class SreePageFragment extends PageFragment implements VersionPortable {
	/**
	 * Constructor required by Pluto.
	 */
	public SreePageFragment(String id, ServletConfig servletConfig,
		Fragment parentFragment, org.apache.pluto.portalImpl.om.page.Fragment pageFragment,
		Navigation navigation) throws Exception
	{
		super(id, servletConfig, parentFragment, pageFragment, navigation);
	}

	/**
	 * Performs request handling for this Fragment Entity.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// Children write straight to the response in order. Unlike columns, nothing is buffered or
		// wrapped.
		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Fragment fragment = (Fragment) iter.next();

			fragment.service(req, res);
		}
	}

	/**
	 * Ports the child fragments of this page to the given version.
	 */
	public void port(String version) throws Exception {
		// columns are collected into a single new row placed first in the
		// list. portlets that follow a row or column are each wrapped into
		// a row of their own.

		List list = new ArrayList();
		// The single row that collects every column. It is created at the first column and put at
		// the head of the list.
		Fragment cur = null;

		// is last fragment a portlet
		boolean portletBefore = false;

		// is last fragment a row or column
		boolean rowBefore = false;

		// Starts at the number of existing rows, so new "row_N" ids continue past that count.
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

			if(fragment instanceof ColumnFragment) {
				if(cur == null) {
					String rid = "row_" + (++rowcnt);
					cur = new SreeRowFragment(rid, DashboardRegistry.servletConfig,
						this, null, null);
					list.add(0, cur);
				}
					
				// Columns are always copied into the shared row, wherever they appear among the
				// children.
				cur.addChild(PlutoUtil.copyFragment(fragment, cur));

				// Portlets that came before this column are held back until now. Every fragment
				// listed so far, except the shared row at the head, is then wrapped in a row of its own.
				if(portletBefore) {
					// wrap each listed fragment after the shared row into a new row of its own
					for(int i = 1; i < list.size(); i++) {
						Fragment f = (Fragment) list.remove(i);

						String rid = "row_" + (++rowcnt);
						RowFragment row = new SreeRowFragment(rid, DashboardRegistry.servletConfig,
							this, null, null);

						row.addChild(PlutoUtil.copyFragment(f, row));
						list.add(i, row);
					}

					portletBefore = false;
				}

				rowBefore = true;
			}
			else if(fragment instanceof RowFragment) {
				list.add(fragment);

				if(portletBefore) {
					// wrap each listed fragment into a new row of its own
					for(int i = 0; i < list.size(); i++) {
						Fragment f = (Fragment) list.remove(i);

						String rid = "row_" + (++rowcnt);
						RowFragment row = new SreeRowFragment(rid, DashboardRegistry.servletConfig,
							this, null, null);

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
					list.add(fragment);
					portletBefore = true;
				}
			}
		}

		// The children are replaced only after the whole pass, so the iteration above never sees
		// its own changes.
		getChildFragments().clear();
		getChildFragments().addAll(list);

		// Porting runs after the restructuring, so the new rows are ported too.
		for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
			Fragment fragment = (Fragment) iter.next();

			if(fragment instanceof VersionPortable) {
				((VersionPortable) fragment).port(version);
			}
		}
	}
}
