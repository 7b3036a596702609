/*
 * Renders one portlet window inside the dashboard page. It loads the portlet through the Pluto
 * container and renders the portlet's output into a buffer. It works out a display title from the
 * portlet's language title, its dynamic title and its report name, and builds links for the
 * supported portlet modes and window states. These values are collected into a table and merged
 * into the portlet-fragment HTML template, which is written to the response. Extra init parameters
 * given at construction are layered over the superclass's parameters and returned by the two
 * init-parameter getters.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.uql.asset.AssetEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.UnavailableException;
import javax.portlet.WindowState;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pluto.PortletContainer;
import org.apache.pluto.PortletContainerException;
import org.apache.pluto.om.ControllerObjectAccess;
import org.apache.pluto.om.common.Language;
import org.apache.pluto.om.common.Preference;
import org.apache.pluto.om.portlet.ContentType;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.om.servlet.ServletDefinition;
import org.apache.pluto.om.servlet.ServletDefinitionCtrl;
import org.apache.pluto.om.window.PortletWindow;
import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.aggregation.navigation.Navigation;
import org.apache.pluto.portalImpl.core.DynamicTitleServiceImpl;
import org.apache.pluto.portalImpl.core.PortalControlParameter;
import org.apache.pluto.portalImpl.core.PortalEnvironment;
import org.apache.pluto.portalImpl.core.PortalURL;
import org.apache.pluto.portalImpl.core.PortletContainerFactory;
import org.apache.pluto.portalImpl.factory.FactoryAccess;
import org.apache.pluto.portalImpl.services.log.Log;
import org.apache.pluto.portalImpl.servlet.ServletObjectAccess;
import org.apache.pluto.portalImpl.servlet.ServletResponseImpl;
import org.apache.pluto.portalImpl.util.Parameters;
import org.apache.pluto.services.information.PortalContextProvider;
import org.apache.pluto.services.log.Logger;

public class SreePortletFragment extends PortletFragment {
   public SreePortletFragment(String fragment, ServletConfig config, 
      Fragment parent, org.apache.pluto.portalImpl.om.page.Fragment pageFragment,
      Navigation nav) throws Exception
   {
      this(fragment, config, parent, pageFragment, nav, null);
   }

   public SreePortletFragment(String fragment, ServletConfig config, 
      Fragment parent, org.apache.pluto.portalImpl.om.page.Fragment pageFragment,
      Navigation nav, Parameters initParams) throws Exception
   {
      // The superclass receives the fragment id with the parent's id and an underscore stripped
      // from the front. For example, "col1_p3" under parent "col1" becomes "p3". Any other id, or
      // a null fragment or parent, is passed unchanged.
      super(fragment != null && parent != null && 
         parent.getId() != null && fragment.startsWith(parent.getId() + "_") ?
         fragment.substring(parent.getId().length() + 1) : fragment, config, 
         parent, pageFragment, nav);

      log = Log.getService().getLogger(this.getClass());

      // add additional init parameters if any
      Map map = new HashMap();

      if(initParams != null) {
         for(Iterator it = initParams.names(); it.hasNext(); ) {
            String name = (String) it.next();
            map.put(name, initParams.getString(name));
         }
      }

      // When initParams is null the map is empty, so initParameters is never null once
      // construction finishes.
      this.initParameters = new Parameters(map);

      // The superclass's own parameters are chained as parent of the extra ones, so both sets are
      // reached through this one object.
      if(super.getInitParameters() != null) {
         initParameters.setParent(super.getInitParameters());
      }
   }
   
   /**
    * A window is skipped when another window is maximized. Otherwise the output is assembled in
    * this order: load the portlet, render it into a buffer, derive the title, build mode and state
    * links, then fill the template.
    */
   public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      PortletWindow portletWindow = getPortletWindow();
      
      // Set up the servlet request.
      HttpServletRequest servletRequest;
      servletRequest = ServletObjectAccess.getServletRequest(request, portletWindow);
      servletRequest.setAttribute("windowId", portletWindow.getId());

      // Set up the servlet response.
      ServletResponseImpl servletResponse
         = (ServletResponseImpl) ServletObjectAccess.getServletResponse(response);
      // out is the real response writer. bufferOut collects the portlet's rendered output so it
      // can be placed inside the template rather than written straight to the response.
      PrintWriter out = response.getWriter();
      StringWriter bufferOut = new StringWriter();
      
      // If necessary, load the portlet in the context of this request.
      String portletErrorMessage = null;

      // A load failure does not stop rendering. The error message is kept and later replaces the
      // portlet content.
      try {
         // catch portlet container exceptions
         PortletContainer container = PortletContainerFactory.getPortletContainer();
         container.portletLoad(portletWindow, servletRequest, response);
      } catch (PortletContainerException e) {
         log.error("Error in Portlet", e);
         portletErrorMessage = getErrorMsg();
      } catch (Throwable e) {
         log.error("Error in Portlet", e);
         // VirtualMachineError, such as OutOfMemoryError, is rethrown instead of being turned into
         // a message.
         if (e instanceof VirtualMachineError) {
            throw (Error) e;
         }
         portletErrorMessage = getErrorMsg();
      }

      // Check if Maximized.  If so, and this portlet is not maximized,
      // continue without invoking; otherwise invoke.
      PortalEnvironment portalEnv = (PortalEnvironment)
         request.getAttribute("org.apache.pluto.portalImpl.core.PortalEnvironment");
      PortalURL requestedUrl = portalEnv.getRequestedPortalURL();
      PortalControlParameter requestedControl =
         new PortalControlParameter(requestedUrl);
      
      // When some window is maximized, every other window returns here without writing anything,
      // so the page shows only the maximized one.
      if (requestedControl.isOnePortletWindowMaximized()) {
         WindowState state = requestedControl.getState(portletWindow);
         if (! WindowState.MAXIMIZED.equals(state)) {
            return;
         } else {
            servletRequest.setAttribute("portletMaxWindow", "true");
         }
      }

      PortletDefinition portlet = portletWindow.getPortletEntity().getPortletDefinition();
      Language lang = portlet.getLanguageSet().get(request.getLocale());
      // The title comes from the language entry for the request locale, with fixed fallback text
      // when there is none.
      String title = (lang != null) ? lang.getTitle() : "no title available";
      boolean standardReport = false;

      // A "StandardReport" title later forces the displayed title to become the last segment of
      // the report name.
      if("StandardReport".equals(title)) {
         standardReport = true;
      }

      // Set up info object to tell decorator which pieces of navigation
      // should display and the correct url to be invoked when that
      // piece of navigation link is clicked.
      PortletInfo info = new PortletInfo();

      // If this portlet has content, invoke it.
      ServletDefinition servletDefinition
         = portletWindow.getPortletEntity().getPortletDefinition()
            .getServletDefinition();
      // The portlet is rendered only when it has an available servlet definition. Otherwise the
      // buffer stays empty.
      if (servletDefinition != null && !servletDefinition.isUnavailable()) {
         // innerOut wraps the buffer. The response created next writes into it, and
         // servletResponse is replaced, so its content type is the one later used to look up the
         // content-type entry.
         PrintWriter innerOut = new PrintWriter(bufferOut);
         // Set up the servlet response.
         servletResponse = (ServletResponseImpl)
            ServletObjectAccess.getStoredServletResponse(
               response, innerOut);

        // Invoke the portlet and collect any error message.
         try {
            PortletContainer container =
               PortletContainerFactory.getPortletContainer();
            container.renderPortlet(portletWindow, servletRequest,
               servletResponse);
         } catch (UnavailableException e) {
            log.error("Portlet is Unavailable", e);
            innerOut.println("the portlet is currently unavailable!");
            ServletDefinitionCtrl servletDefCtrl =
               (ServletDefinitionCtrl) ControllerObjectAccess.get(
                  portletWindow.getPortletEntity().getPortletDefinition()
                  .getServletDefinition());

            // Mark the servlet definition unavailable for the given period
            if (e.isPermanent()) {
               // A permanent failure marks the definition available only at Long.MAX_VALUE.
               servletDefCtrl.setAvailable(Long.MAX_VALUE);
            } else {
               // A temporary failure becomes a time in milliseconds. For example, 30 seconds gives
               // now + 30000, and 0 or a negative value falls back to 60 seconds.
               int seconds = e.getUnavailableSeconds();
               if (seconds <= 0) {
                  // If negative or zero, use default
                  seconds = 60; // default is one minute
               }

               // countdown, in milliseconds
               servletDefCtrl.setAvailable(System.currentTimeMillis() +
                  (seconds * 1000));
            }
         } catch (Exception e) {
            log.error("Error in Portlet", e);
            // The error text goes into the buffer, so it is shown as the portlet's content.
            innerOut.println(getErrorMsg());
         }

       // update title
       Object obj = FactoryAccess.getDynamicTitleContainerService();
       DynamicTitleServiceImpl dynamicTitleService = (DynamicTitleServiceImpl) obj;

       // A dynamic title takes the place of the language title. It is looked up only when the
       // portlet was rendered.
       String ddtitle = dynamicTitleService.getDynamicTitle(portletWindow, request);

       if (ddtitle != null) {
        title = ddtitle;
       }
      }

      String reportName = title;

      // For replet and viewsheet portlets, the first value of the REPORT_NAME preference replaces
      // the report name. Otherwise the name stays the title.
      if(portlet.getClassName().equals("fendato.sree.web.portlet.RepletPortlet") ||
         portlet.getClassName().equals("fendato.sree.web.portlet.VSPortlet"))
      {
         Preference prefer = portletWindow.getPortletEntity()
            .getPreferenceSet().get("fendato.sree.web.portlet.REPORT_NAME");

         // get report name from preference if definied
         if(prefer != null) {
            Iterator ivalues = prefer.getValues();

            if (ivalues.hasNext()) {
               reportName = (String) ivalues.next();
            }
         }

         // get report name from portlet definition file
         if(reportName == null) {
            // The init parameter is consulted only when reportName is still null at this point.
            org.apache.pluto.om.common.Parameter para = portlet.getInitParameterSet()
               .get("fendato.sree.web.portlet.REPORT_NAME");

            if(para != null) {
               reportName = para.getValue();
            }
         }
      }

      // For viewsheet portlets, the name is parsed as an asset entry identifier and replaced by
      // that entry's path.
      if(reportName != null && portlet.getClassName().equals("fendato.sree.web.portlet.VSPortlet")) {
         AssetEntry entry = AssetEntry.createAssetEntry(reportName);
         reportName = entry.getPath();
      }

      String fullTitle = (reportName == null) ? "" : reportName;

      // fullTitle keeps the whole path for "portlet.fullTitle". The shown title is cut to the last
      // segment when the title is empty, the portlet is a standard report, or the title equals the
      // full path. For example, "Sales/Q1/Summary" becomes "Summary".
      if(fullTitle != null && fullTitle.length() != 0) {
         int idx = fullTitle.lastIndexOf('/');

         if("".equals(title) || title.length() == 0 ||
            standardReport || (!standardReport && fullTitle.equals(title)))
         {
            title = (idx >= 0) ? fullTitle.substring(idx + 1) : fullTitle;
         }
      }

      info.setTitle(title);
     
      // if the content type is not supported, ignore navigation info because
      // there won't be any navigation to display.
      ContentType ct =
         (portlet.getContentTypeSet().get(servletResponse.getContentType()));

      // Determine set of available portlet modes that we support.
      // Then, get the current url for each supported mode.
      PortalContextProvider portalCtx
         = FactoryAccess.getStaticProvider().getPortalContextProvider();

      // Navigation links are built only when the response content type matches an entry in the
      // portlet's content-type set and a portal context exists.
      if (ct != null && portalCtx != null) {
         for (Iterator modes = ct.getPortletModes(); modes.hasNext();) {
            PortletMode mode = (PortletMode) modes.next();
            boolean supported = false;

            // A mode the portlet declares gets a link only if the portal also lists it, found by a
            // linear scan.
            for (Iterator p = portalCtx.getSupportedPortletModes().iterator();
               p.hasNext();) {
               PortletMode mode2 = (PortletMode) p.next();

               if (mode.equals(mode2)) {
                  supported = true;
                  break;
               }
            }

            if (supported) {
               portalEnv = (PortalEnvironment)
                  request.getAttribute("org.apache.pluto.portalImpl.core.PortalEnvironment");
               PortalURL url = portalEnv.getRequestedPortalURL();
               PortalControlParameter control =
                  new PortalControlParameter(url);
               PortletMode oldMode = control.getMode(portletWindow);
               control.setMode(portletWindow, mode);
               // Each link is the requested URL with this window's mode changed. It is flagged
               // current when the mode equals the window's present mode.
               info.addPortletMode(mode, url.toString(
                  control, new Boolean(request.isSecure())),
                  mode.equals(oldMode));
            }
         }         

         for (Iterator states = portalCtx.getSupportedWindowStates().iterator();
            states.hasNext();) {
            WindowState state = (WindowState) states.next();

            portalEnv = (PortalEnvironment)
               request.getAttribute("org.apache.pluto.portalImpl.core.PortalEnvironment");
            PortalURL url = portalEnv.getRequestedPortalURL();
            PortalControlParameter control =
               new PortalControlParameter(url);
            WindowState oldState = control.getState(portletWindow);
            control.setState(portletWindow, state);
            // The label is the first three letters of the state name, for example "maximized"
            // gives "max", "minimized" gives "min" and "normal" gives "nor". The loop below
            // matches these labels.
            info.addPortletWindowState(state.toString().substring(0,3),
               url.toString(control, new Boolean(request.isSecure())),
               state.equals(oldState));
         }
      }

      // determine flags used to render conditional elements
      WindowState state = requestedControl.getState(portletWindow);
      // The flags come from the requested URL's state for this window, not from the links built
      // above.
      boolean isMaximized = WindowState.MAXIMIZED.equals(state);
      boolean isMinimized = WindowState.MINIMIZED.equals(state);

      // A minimized RepletPortlet shows only the last segment of its REPORT_NAME preference.
      // Without a preference value, the init parameter is used, and without either the title stays.
      if(portlet.getClassName().equals("fendato.sree.web.portlet.RepletPortlet") &&
         isMinimized)
      {
         reportName = PlutoUtil.getReportPath(portletWindow.getPortletEntity());

         if(reportName != null) {
            int idx = reportName.lastIndexOf('/');

            if(idx >= 0) {
               reportName = reportName.substring(idx + 1);
            }

            info.setTitle(reportName);
         }
      }

      Hashtable values = new Hashtable();

      // A maximized window's table gets 100% width and height attributes. Otherwise the
      // placeholders receive empty strings.
      if(isMaximized) {
         values.put("table.width" , "width=\"100%\"");
         values.put("table.height", "height=\"100%\"");
      }
      else {
         values.put("table.width" , "");
         values.put("table.height", "");
      }

      String infoTitle = info.getTitle();

      // When archive.fullName is "false", the text after the last dot is dropped, for example
      // "Summary.xml" becomes "Summary". The default "true" keeps it.
      if("false".equals(SreeEnv.getProperty("archive.fullName", "true")) &&
         infoTitle.lastIndexOf(".") > -1)
      {
         infoTitle = infoTitle.substring(0, infoTitle.lastIndexOf("."));
      }

      values.put("portlet.title", infoTitle);
      values.put("portlet.fullTitle", fullTitle);

      String uri = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard");
      String reqUri = request.getRequestURI();
      // The resource prefix is the request URI cut just before the last segment of the dashboard
      // uri. For example, "/app/sree/dashboard/page" with "/sree/dashboard" gives "/app/sree".
      values.put("resource.uri", reqUri.substring(0, reqUri.indexOf(uri) + uri.lastIndexOf("/")));

      // Minimized windows get no mode links. The current mode is skipped, so only links that
      // switch away from it appear, and only help, edit and view are recognized.
      if(!isMinimized) {
         for (Iterator iter = info.getAvailablePortletModes().iterator();
            iter.hasNext();)
         {
            PortletModeInfo modeinfo = (PortletModeInfo) iter.next();

            if (modeinfo.isCurrent()) {
               continue;
            }

            String name = modeinfo.getName();

            if(name.equals("help")) {
               values.put("HAS_HELP", Boolean.TRUE);
               values.put("help.url", modeinfo.getUrl());
            }
            else if(name.equals("edit")) {
               values.put("HAS_EDIT", Boolean.TRUE);
               values.put("edit.url", modeinfo.getUrl());
            }
            else if(name.equals("view")) {
               values.put("HAS_VIEW", Boolean.TRUE);
               values.put("view.url", modeinfo.getUrl());
            }
         }
      }

      for (Iterator iter = info.getAvailablePortletWindowStates().iterator();
         iter.hasNext();)
      {
         PortletWindowStateInfo stateinfo = (PortletWindowStateInfo) iter.next();

         if (stateinfo.isCurrent()) {
            continue;
         }

         // A minimized window offers only the restore link.
         if(isMinimized && !stateinfo.getLabel().equals("nor")) {
            continue;
         }

         if(stateinfo.getLabel().equals("min")) {
            values.put("HAS_MIN", Boolean.TRUE);
            values.put("min.url", stateinfo.getUrl());
         }
         else if(stateinfo.getLabel().equals("max")) {
            values.put("HAS_MAX", Boolean.TRUE);
            values.put("max.url", stateinfo.getUrl());
         }
         else if(stateinfo.getLabel().equals("nor")) {
            values.put("HAS_RESTORE", Boolean.TRUE);
            values.put("restore.url", stateinfo.getUrl());
         }
      }

      // A minimized window gets a 1px placeholder. Otherwise a load error takes precedence, then
      // unavailability, then the rendered buffer.
      if(isMinimized) {
         values.put("portlet.content", "<div style=\"float: left; width: 1px; height: 1px;\"></div>");
      }
      else if(portletErrorMessage == null) {
         if (portletWindow.getPortletEntity().getPortletDefinition()
            .getServletDefinition().isUnavailable()) {
            values.put("portlet.content",
               "The portlet is currently unavailable.");
         } else {
            values.put("portlet.content", bufferOut.toString());
         }
      } else {
         values.put("portlet.content", portletErrorMessage);
      }

      // The values table is merged into the template resource and written to the real response
      // writer.
      HTMLUtil.copyTemplate("/fendato/sree/web/dashboard/pluto/markup/portlet-fragment.html",
         out, values);
      out.flush();
   }

   /**
    * The extra-plus-inherited set is returned once the constructor has set it, and the
    * superclass's set before that.
    */
   public Parameters getInitParameters() {
      return initParameters == null ? super.getInitParameters() : initParameters;
   }

   /**
    * Names are looked up in the extra parameters, which have the superclass's parameters chained
    * as parent.
    */
   public String getInitParameterValue(String name) {
      return initParameters == null ? super.getInitParameterValue(name) :
         initParameters.getString(name);
   }

   private Logger log = null;
   private Parameters initParameters = null; // additional init parameters
}
