package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletConfig;

import org.apache.pluto.factory.PortletInvokerFactory;
import org.apache.pluto.factory.PortletObjectAccess;
import org.apache.pluto.invoker.PortletInvoker;
import org.apache.pluto.invoker.impl.PortletInvokerImpl;
import org.apache.pluto.om.ControllerObjectAccess;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.om.portlet.PortletDefinitionCtrl;
import org.apache.pluto.om.servlet.ServletDefinition;
import org.apache.pluto.om.servlet.ServletDefinitionListCtrl;
import org.apache.pluto.portalImpl.om.portlet.impl.PortletDefinitionImpl;

/**
 * Gives portlets with no servlet definition, or with DummyServlet, a direct SreePortletInvoker.
 * All others get Pluto's default invoker.
 */
public class SreePortletInvokerFactory implements PortletInvokerFactory {
   public SreePortletInvokerFactory() {
   }
   
   public PortletInvoker getPortletInvoker(PortletDefinition portletDef) {
      PortletInvoker invoker = null;
      
      if(portletDef.getServletDefinition() == null ||
         portletDef.getServletDefinition().getServletClass().equals(
         "fendato.sree.web.portlet.DummyServlet"))
      {
         Portlet portlet = null;
         PortletConfig portletConfig = null;
         
         synchronized (this) {
            // Use synchronized to make sure no two portlet entity using the
            // same portlet are getting the instance of portlet at the same
            // time. This is used to protect the initialization of Portlet.
            // If two or more portlet entities using the same portlet share
            // one instance of itself, we assume that the developer will
            // protect the written Portlet to be re-entered. But we cannot
            // make sure all the Portlet they write are thread safe.
            portlet = (Portlet) portlets.get(portletDef.getName());

            // Instances are cached by portlet name, so every entity of one definition shares one
            // instance. A failed load is not cached, so the next call tries again. The invoker
            // then holds a null portlet.
            if(portlet == null) {
               try {
                  // Let us try to do caching here.
                  Thread thd = Thread.currentThread();
                  // The class loader used here is also recorded on the definition, so later class
                  // lookups for this portlet use the same loader.
                  ClassLoader cl = thd.getContextClassLoader();
                  // load with the thread context class loader
                  portlet = (Portlet) cl.loadClass(portletDef.getClassName()).newInstance();
                  portlets.put(portletDef.getName(), portlet);
                  // set the classloader on webapp used to load the
                  // portlet. 
                  ((PortletDefinitionCtrl) ControllerObjectAccess.
                     get(portletDef)).setPortletClassLoader(cl);
               } catch (Exception e) {
                  SreeLog.print(e, SreeLog.ERROR);
               }
            }
         }
         
         PortletContext ctx = PortletObjectAccess.getPortletContext(
            servletConfig.getServletContext(),
            portletDef.getPortletApplicationDefinition());  
         portletConfig = PortletObjectAccess.getPortletConfig(
            servletConfig, ctx, portletDef);
         // Modify the portlet definition
         // assign a servlet definition to this portlet definition
         ServletDefinitionListCtrl servletDefinitionListCtrl
            = ((ServletDefinitionListCtrl) ControllerObjectAccess.
               get(portletDef.getPortletApplicationDefinition()
               .getWebApplicationDefinition().getServletDefinitionList()));
         // Registers a DummyServlet definition under the portlet name when none exists. Later calls
         // therefore take this branch again, and the container sees a servlet definition.
         if(portletDef.getServletDefinition() == null) {
            ServletDefinition servletDefinition = servletDefinitionListCtrl.
               add(portletDef.getName(),
                  "fendato.sree.web.portlet.DummyServlet");
            PortletDefinitionImpl portletDefinitionImpl =
               (PortletDefinitionImpl) portletDef;

            try {
               portletDefinitionImpl.postBuild(servletDefinition);
            } catch (Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
            }
         }

         invoker = new SreePortletInvoker(portlet, portletConfig);
      }
      else {
         invoker = new PortletInvokerImpl(portletDef, servletConfig);
      }

      return invoker;
   }
   
   public void releasePortletInvoker(PortletInvoker portletInvoker) {
   }
   
   /**
    * The portlets argument is ignored; this factory keeps its own cache.
    */
   public void init(ServletConfig config, Map portlets) throws Exception {
      this.servletConfig = config;
   }
   
   public void destroy() throws Exception {
      // Destroys every cached instance but leaves them in the cache.
      Iterator iterator = portlets.values().iterator();
      while (iterator.hasNext()) {
         Portlet portlet = (Portlet)iterator.next();
         portlet.destroy();
      }
   }
   
   private ServletConfig servletConfig = null;
   private HashMap portlets = new HashMap();//for cache
}
