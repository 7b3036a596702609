/*
 * Renders the whole dashboard page. Each child fragment writes into a shared response wrapper, and
 * the collected content is merged with the resource prefix and character encoding into the
 * root-fragment template. That template is written to the response in the same encoding. Version
 * porting is passed on to children that support it, and a configuration directory and role-portal
 * flag are held for use within the package.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.web.dashboard.VersionPortable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.RootFragment;

public class SreeRootFragment extends RootFragment implements VersionPortable {
   public SreeRootFragment(ServletConfig config) throws Exception {
       super(config);
   }

   public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
   {
      // Children write to the wrapper instead of the response, so their output can be embedded in
      // the page as root.content.
      PortletResponseWrapper wrapper = new PortletResponseWrapper(response);

      for (Iterator it = getChildFragments().iterator(); it.hasNext(); ) {
         Fragment fragment = (Fragment) it.next();
         fragment.service(request, wrapper);
      }

      String uri = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard");
      String reqUri = request.getRequestURI();
      // The prefix is derived the same way as in the portlet fragment, for example
      // "/app/sree/dashboard/x" gives "/app/sree".
      reqUri = reqUri.substring(0, reqUri.indexOf(uri) + uri.lastIndexOf("/"));
      String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
      Hashtable values = new Hashtable();
      values.put("resource.uri", reqUri);
      values.put("root.content", wrapper.getContent());
      values.put("encode", encode);
      
      // The page bytes use the same charset that is passed to the template as "encode".
      PrintWriter out = new PrintWriter(new OutputStreamWriter(
         response.getOutputStream(), encode));
      HTMLUtil.copyTemplate("/fendato/sree/web/dashboard/pluto/markup/root-fragment.html",
         out, values);
      out.flush();
   }

   /**
    * <tt>VersionPortable</tt> interface.
    */
   public void port(String version) throws Exception {

      // Only children implementing VersionPortable are ported, and others are skipped.
      for(Iterator fragments = getChildFragments().iterator(); fragments.hasNext();) {
         Fragment fragment = (Fragment) fragments.next();

         if(fragment instanceof VersionPortable) {
            ((VersionPortable) fragment).port(version);
         }
      }
   }

   /**
    * Get the configuraton directory.
    */
   String getConfigDirectory() {
      return configDirectory;
   }

   /**
    * Set the configuraton directory.
    */
   void setConfigDirectory(String dir) {
      this.configDirectory = dir;
   }

   /**
    * Check if is role portal.
    */
   boolean isRolePortal() {
      return rolePortal;
   }

   /**
    * Set the role portal flag.
    */
   void setRolePortal(boolean portal) {
      this.rolePortal = portal;
   }

   private String configDirectory = null;
   private boolean rolePortal = false;
}
