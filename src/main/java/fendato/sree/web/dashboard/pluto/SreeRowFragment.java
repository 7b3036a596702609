/*
 * Renders a dashboard row by servicing each child fragment, collecting the markup the children
 * produce, and merging it into a row template. It also migrates old row layouts by regrouping
 * portlets into columns. service calls each child's own service method and writes only if some
 * child produced output. port rewrites the child list in place and then recursively ports each
 * child implementing VersionPortable. Both methods work through getChildFragments(), so the list
 * that port leaves is the one service iterates.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.VersionPortable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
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
 * A customized RowFragment.
 *
 */

public class SreeRowFragment extends RowFragment implements VersionPortable {
   /**
    * Creates a SreeRowFragment.
    */
   public SreeRowFragment(String folder, ServletConfig conf, Fragment parent,
      org.apache.pluto.portalImpl.om.page.Fragment fragment, Navigation nav)
      throws Exception
   {
      // The folder passed to the superclass drops a leading parent-id prefix and its underscore:
      // with parent id "p1", folder "p1_row2" becomes "row2". A folder without that prefix, or a
      // null folder, parent or parent id, passes through unchanged.
      super(folder != null && parent != null && parent.getId() != null &&
            folder.startsWith(parent.getId() + "_") ?
            folder.substring(parent.getId().length() + 1) : folder,
            conf, parent, fragment, nav);
   }

   @Override
   public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      StringBuffer body = new StringBuffer();
      Collection fragments = getChildFragments();

      for(Iterator iterator = fragments.iterator(); iterator.hasNext();) {
         Object obj = iterator.next();
         Fragment fragment = (Fragment) obj;
         // Each child writes into a fresh wrapper, so its markup can be read back through
         // getContent() and placed, rather than going straight to the real response.
         PortletResponseWrapper psResponse =
            new PortletResponseWrapper(response);
         fragment.service(request, psResponse);
         // Only portlet children that produced non-empty markup get a top-aligned table cell;
         // other children, such as columns, contribute their markup unwrapped.
         boolean td = fragment instanceof PortletFragment &&
            psResponse.getContent().length() > 0;

         if(td) {
            body.append("<td valign=\"top\">");
         }

         body.append(psResponse.getContent());

         if(td) {
            body.append("</td>");
         }
      }

      // When no child produced markup, nothing is written at all, not even the empty row table.
      if(body.length() <= 0) {
         return;
      }

      Hashtable vars = new Hashtable();
      vars.put("row.content", body.toString());

      PortalEnvironment env = (PortalEnvironment) request.getAttribute(
         "org.apache.pluto.portalImpl.core.PortalEnvironment");
      PortalURL url = env.getRequestedPortalURL();
      new PortalControlParameter(url);

      // A maximized state stretches the row table to full width and height; otherwise both size
      // keys map to empty strings, so the template still receives a value for each key.
      if(PlutoUtil.isMaximized(this, request)) {
         vars.put("table.width", "width=\"100%\"");
         vars.put("table.height", "height=\"100%\"");
      }
      else {
         vars.put("table.width", "");
         vars.put("table.height", "");
      }

      // The collected body and size attributes go to the row-fragment.html template through the
      // vars map, and the writer is flushed afterwards.
      PrintWriter writer = response.getWriter();
      HTMLUtil.copyTemplate(
         "/fendato/sree/web/dashboard/pluto/markup/row-fragment.html",
         writer, vars);
      writer.flush();
   }

   /**
    * Port an old dashboard.
    * Old dashboard has no columnFragment. Need to generate columnFragment
    * in the right place. PortletFragments which are within the same column
    * need to be transformed into a new columnFragment.
    */
   public void port(String versionNumber) throws Exception {
      // newFragment builds the replacement child list; match turns true at the first column seen,
      // and column records that loose portlets came before any column.
      List newFragment = new ArrayList();
      boolean match = false;
      boolean column = false;
      int count = 0;

      // Existing columns are counted first so generated folder names continue after them: with two
      // existing columns, the first new column is named col_3.
      for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
         Object obj = iter.next();

         if(obj instanceof ColumnFragment) {
            count++;
         }
      }

      // Children that are neither columns nor portlets match no branch, so they are left out of
      // newFragment and dropped when the list is refilled below.
      for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
         Object obj = iter.next();
         Fragment fragment = (Fragment) obj;

         if(fragment instanceof ColumnFragment) {
            newFragment.add(fragment);

            // When the first column follows loose portlets, each portlet collected before it is
            // replaced in place by a new column holding a copy of it.
            if(column) {
               // size() - 1 excludes the column just appended at the end, and remove then add at
               // the same index keeps order: [P1, P2, C] becomes [col(P1), col(P2), C].
               for(int i = 0; i < newFragment.size() - 1; i++) {
                  Fragment fChild = (Fragment) newFragment.remove(i);
                  String folder = "col_" + (++count);
                  Fragment colFragment = new SreeColumnFragment(folder,
                     DashboardRegistry.servletConfig, this, null, null);
                  colFragment.addChild(PlutoUtil.copyFragment(
                     fChild, colFragment));
                  newFragment.add(i, colFragment);
               }

               column = false;
            }

            match = true;
         }
         else if(fragment instanceof PortletFragment) {
            // Portlets after the first column are each wrapped at once in a new column holding a
            // copy; before any column they are kept as they are, and if no column ever appears
            // they stay unwrapped.
            if(match) {
               String folder = "col_" + (++count);
               Fragment colFragment = new SreeColumnFragment(folder,
                  DashboardRegistry.servletConfig, this, null, null);
               colFragment.addChild(PlutoUtil.copyFragment(
                  fragment, colFragment));
               newFragment.add(colFragment);
            }
            else {
               newFragment.add(fragment);
               column = true;
            }
         }
      }

      // The child collection is emptied and refilled in place with the rebuilt list.
      getChildFragments().clear();
      getChildFragments().addAll(newFragment);

      // Porting recurses into the rebuilt list, so generated columns are ported too if they
      // implement VersionPortable.
      for(Iterator iter = getChildFragments().iterator(); iter.hasNext();) {
         Object obj = iter.next();

         if(obj instanceof VersionPortable) {
            VersionPortable fragment = (VersionPortable) obj;
            fragment.port(versionNumber);
         }
      }
   }
}
