/*
 * A Jetspeed portlet that renders a replet through PortletService inside a thread group keyed with
 * sree.home. init checks the JVM, resolves sree.home from the portlet init parameter or from
 * SUtil, and gets the service inside the group. getContent binds the request principal, logs the
 * portal user into the service, and runs doView when the request is for this portlet or no page is
 * cached. Otherwise it writes the page and code cached in the session under this portlet's id, all
 * output going to the response directly.
 */
package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.ecs.ConcreteElement;
import org.apache.ecs.StringElement;
import org.apache.jetspeed.portal.PortletConfig;
import org.apache.jetspeed.portal.PortletException;
import org.apache.jetspeed.portal.portlets.AbstractPortlet;
import org.apache.jetspeed.util.template.JetspeedLinkFactory;
import org.apache.turbine.util.DynamicURI;
import org.apache.turbine.util.RunData;

/**
 * SRJetspeedPortlet is a Jetspeed portlet for reports.
 */

public class SRJetspeedPortlet extends AbstractPortlet {
  /**
   * Perform portlet initialization.
   */
    
  public void init() throws PortletException {
    super.init();

    if(!Tool.passesMinimumSupportedJVM()) {
      throw new PortletException(Tool.getJVMUpgradeMessage());
    }

    final String sreeHome = getSreeHome(getPortletConfig());

    if(sreeHome == null) {
      throw new PortletException("Unable to determine sree.home");
    }

    // initialize thread group
    threadG = new ThreadGroup("ReportPortlet");
    this.sreeHome = sreeHome;
    KeyRing.setKey(threadG, sreeHome);
    Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

    Tool.invokeThread(threadG, new Runnable() {
      public void run() {
        SreeEnv.setProperty("sree.home", sreeHome);
        // html.directory is set to the same directory as sree.home.
        SreeEnv.setProperty("html.directory", SreeEnv.getProperty("sree.home"));
        SreeEnv.setProperty("pdf.output.attachment", "true");

        service = PortletService.getPortletService();            
      }
    });
  }

  /**
   * Perform output generation.
   */
  public ConcreteElement getContent(RunData runData) {
    HttpServletRequest req = runData.getRequest();
    String user = req.getRemoteUser();
    String ip = req.getRemoteAddr();
    HttpSession session = req.getSession(true);

    // create principal
    Principal principal = SUtil.getPrincipal(user, ip, session);
    KeyRing.setPrincipal(Thread.currentThread(), principal); 

    // A destroyed group is replaced with one carrying the same key and catalog getter before
    // Tool.invokeThread runs.
    if(threadG.isDestroyed()) {
      threadG = new ThreadGroup("ReportPortlet");
      KeyRing.setKey(threadG, sreeHome);
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
    }

    Tool.invokeThread(threadG, new Runnable() {
      public void run() {
        try {
          HttpServletRequest req = runData.getRequest();
          // The client address is stored once per session; later requests leave it unchanged.
          if(req.getSession().getAttribute("ip.address") == null) {
          	req.getSession().setAttribute("ip.address", req.getRemoteAddr());
          }
          service.login(runData.getSession(), runData.getUser().getUserName());
          // The fixed text "No replet defined!" marks a missing attribute, and then the portlet
          // init parameter is tried with the same default.
          String name = getAttribute(PortletService.REPLET_NAME,
            "No replet defined!", runData);

          if(name.equals("No replet defined!")) {
            name = getPortletConfig().getInitParameter("replet.name",
              "No replet defined!");
          }

          HttpServiceResponse response = new HttpServiceResponse(runData.getResponse());
          Integer rcode = (Integer) session.getAttribute("sree.portlet.result." + 
            getID());
          DHTMLPage report = (DHTMLPage) session.getAttribute("sree.portlet.page." + 
            getID());
          String peid = null;

          // peid is the last path segment after "/js_peid/": ".../js_peid/P1" gives "P1".
          if(req.getRequestURI().indexOf("/js_peid/") >= 0) {
            peid = req.getRequestURI().substring(
              req.getRequestURI().lastIndexOf("/") + 1);
          }

          // doView runs when no portlet is addressed, when this portlet is addressed, or when
          // nothing is cached yet.
          if((peid == null || getID().equals(peid) || report == null)) {
            PortletServiceRequest request = new PortletServiceRequest(req);
            JetspeedLinkFactory factory = JetspeedLinkFactory.getInstance(runData);
            DynamicURI du = factory.getPortletById(getID());

            request.setReportPrefix(name);
            request.setLinkURI(du.toString());

            // The image URI is set once for the whole environment: context "/app" with the default
            // page gives "/app/image.jsp".
            if(SreeEnv.getProperty("portlet.image.uri") == null) {
              StringBuffer sbuf = new StringBuffer();
              sbuf.append(runData.getRequest().getContextPath());
              sbuf.append(SreeEnv.getProperty("portlet.image.page", "/image.jsp"));
              SreeEnv.setProperty("portlet.image.uri", sbuf.toString());
            }
            
            rcode = new Integer(service.doView(request, response, name));
            report = response.getDHTMLPage();

            // The code and page are cached only when a page was produced, so a null page leaves
            // any earlier cache in place.
            if(report != null) {
              session.setAttribute("sree.portlet.result." + getID(), rcode);
              session.setAttribute("sree.portlet.page." + getID(), report);
            }
          }
          else {
            // The request addresses another portlet, so the cached page is written again with its
            // cached code and doView is not called.
            PrintWriter writer = service.getWriter1(response);
            service.writePage(writer, report, rcode);
            writer.flush();
          }
        }
        catch(Throwable ex) {
          SreeLog.print(ex);
        }
      }
    });
     
    // The real output has already gone to the response, so only a placeholder element is returned.
    return new StringElement(" ");
  }
  
  /**
   * Get the sree home directory from config file.
   * @param config servlet configuration.
   * @return the sree home directory if found, null otherwise.
   */
  public static String getSreeHome(PortletConfig config) {
    // The portlet's sree.home init parameter is used first; without one, or without a config,
    // SUtil's value is used, which may be null.
    String sreeHome = null;
    
    if(config != null) {
      sreeHome = config.getInitParameter("sree.home");
    }
    
    if(sreeHome == null) {
      sreeHome = SUtil.getSreeHome();
    }
    
    return sreeHome;
  }

  private ThreadGroup threadG = null;
  private String sreeHome = null;
  private PortletService service = null;
}
