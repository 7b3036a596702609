/*
 * Stand-in for the portal servers that host the portlets of fendato.sree.web.portlet for other
 * portals (Jetspeed 1 with its security plug-ins, and WebSphere Portal with the IBM portlet API),
 * which no Maven registry serves: an example of the host's part, as a servlet of a servlet
 * container. It creates the portlets with their configuration, logs a user in through the
 * Jetspeed security plug-ins, and renders a portlet for each request.
 */
package portalhost;

import fendato.sree.ClientInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.portlet.SRJetspeedAuthentication;
import fendato.sree.web.portlet.SRJetspeedPortlet;
import fendato.sree.web.portlet.SRJetspeedRoleManagement;
import fendato.sree.web.portlet.SRJetspeedUserManagement;
import fendato.sree.web.portlet.SRWebspherePortlet;
import fendato.util.KeyRing;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.jetspeed.om.profile.PSMLDocument;
import org.apache.jetspeed.om.profile.Profile;
import org.apache.jetspeed.om.security.JetspeedRoleFactory;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.portlet.Client;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletResponse;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.PortletURI;
import org.apache.jetspeed.portletcontainer.PortletRequestImpl;
import org.apache.jetspeed.services.Profiler;
import org.apache.jetspeed.services.PsmlManager;
import org.apache.jetspeed.services.security.turbine.TurbineAuthentication;
import org.apache.turbine.om.security.User;
import org.apache.turbine.util.RunData;

/**
 * A portal page of one report portlet. Init parameters: sree.home, and
 * replet.name (the report the portlets show). Request parameters: portal
 * (jetspeed, the default, or websphere), and user and password to log in
 * through the report server's security.
 */
public class PortalHost extends HttpServlet {
   /**
    * Start the Jetspeed security plug-ins and create the portlets.
    */
   public void init() throws ServletException {
      final ServletConfig config = getServletConfig();

      try {
         // the host reaches the security of its home in a thread group keyed
         // with that home, as the plug-ins and the portlets do
         threadG = new ThreadGroup("PortalHost");
         KeyRing.setKey(threadG, SUtil.getSreeHome(config));

         // the default role's page, which the pages of new roles and users copy
         Role role = JetspeedRoleFactory.getInstance(true);
         role.setName("default");
         Profile page = Profiler.createProfile();
         page.setRole(role);
         page.setMediaType("html");
         page.setDocument(new PSMLDocument("default"));
         PsmlManager.createDocument(page);

         auth = new SRJetspeedAuthentication();
         auth.init(config);
         users = new SRJetspeedUserManagement();
         roles = new SRJetspeedRoleManagement();
         roles.init(config);

         jetspeed = new SRJetspeedPortlet();
         jetspeed.setID("P-1");
         jetspeed.setPortletConfig(new org.apache.jetspeed.portal.PortletConfig() {
            public String getInitParameter(String name) {
               return config.getInitParameter(name);
            }

            public String getInitParameter(String name, String defaultValue) {
               String value = config.getInitParameter(name);
               return value == null ? defaultValue : value;
            }
         });
         jetspeed.init();

         websphere = new SRWebspherePortlet();
         websphere.init((PortletConfig) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {PortletConfig.class},
            (proxy, method, args) -> method.invoke(config, args)));
      }
      catch(Exception ex) {
         throw new ServletException(ex);
      }
   }

   /**
    * Show the portal page: the user and his roles, then the portlet.
    */
   protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      HttpSession session = req.getSession(true);
      String name = req.getParameter("user");
      res.setContentType("text/html");

      try {
         // log in through the report server's security, whose principal the
         // authentication plug-in maps to a Jetspeed user
         if(name != null) {
            KeyRing.start(Thread.currentThread(), threadG);

            try {
               Principal principal = SecurityEngine.getSecurity().authenticate(
                  new ClientInfo(name, req.getRemoteAddr()),
                  new DefaultTicket(name, req.getParameter("password")));
               session.setAttribute("sree.security.principal", principal);
            }
            finally {
               KeyRing.stop(Thread.currentThread());
            }
         }

         // the portal's user is the remote user of the portlets' requests
         JetspeedUser[] user = {null};
         HttpServletRequest preq = new HttpServletRequestWrapper(req) {
            public String getRemoteUser() {
               return user[0] == null ? null : user[0].getUserName();
            }
         };
         RunData data = (RunData) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {RunData.class},
            (proxy, method, args) -> {
               switch(method.getName()) {
               case "getRequest": return preq;
               case "getResponse": return res;
               case "getSession": return session;
               case "getUser": return turbineUser(user[0].getUserName());
               default: throw new UnsupportedOperationException(method.getName());
               }
            });
         TurbineAuthentication.setRunData(data);

         try {
            user[0] = auth.getAnonymousUser();
         }
         finally {
            TurbineAuthentication.setRunData(null);
         }

         PrintWriter writer = res.getWriter();
         writer.print("<html><body><p>" +
            users.getUser(() -> user[0].getUserName()).getUserName());
         KeyRing.start(Thread.currentThread(), threadG);
         String[] names;

         try {
            names = SecurityEngine.getSecurity().getRoles(user[0].getUserName());
         }
         finally {
            KeyRing.stop(Thread.currentThread());
         }

         for(int i = 0; names != null && i < names.length; i++) {
            writer.print((i == 0 ? ": " : ", ") + roles.getRole(names[i]).getName());
         }

         writer.println("</p>");
         writer.flush();

         if("websphere".equals(req.getParameter("portal"))) {
            PortletRequestImpl wreq = new PortletRequestImpl(preq, settings(),
               () -> user[0].getUserName(), new Client() {});
            websphere.login(wreq);
            websphere.doView(wreq, new Response(res, req.getRequestURI()));
         }
         else {
            jetspeed.getContent(data);
         }

         writer.println("</body></html>");
         writer.flush();
      }
      catch(Exception ex) {
         log("portal page failed", ex);
         res.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
      }
   }

   /**
    * The portlet settings of the WebSphere portlet: its init parameters.
    */
   private PortletSettings settings() {
      return new PortletSettings() {
         public String getAttribute(String name) {
            return getServletConfig().getInitParameter(name);
         }

         public String getTitle(Locale locale, Client client) {
            return getServletConfig().getInitParameter("replet.name");
         }
      };
   }

   /**
    * The Turbine user of a request, by name.
    */
   private static User turbineUser(String name) {
      return (User) Proxy.newProxyInstance(
         PortalHost.class.getClassLoader(), new Class[] {User.class},
         (proxy, method, args) -> {
            if("getUserName".equals(method.getName())) {
               return name;
            }

            throw new UnsupportedOperationException(method.getName());
         });
   }

   /**
    * The response of the WebSphere portlet, whose return URI is the page's.
    */
   private static class Response extends HttpServletResponseWrapper
      implements PortletResponse
   {
      Response(HttpServletResponse res, String uri) {
         super(res);
         this.uri = uri;
      }

      public PortletURI createReturnURI() {
         return new PortletURI() {
            public String toString() {
               return uri;
            }
         };
      }

      private String uri;
   }

   private ThreadGroup threadG;
   private SRJetspeedAuthentication auth;
   private SRJetspeedUserManagement users;
   private SRJetspeedRoleManagement roles;
   private SRJetspeedPortlet jetspeed;
   private SRWebspherePortlet websphere;
}
