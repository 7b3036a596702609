/*
 * Builds a portlet definition registry from a single web application: init loads two Castor
 * mappings from servlet context resources, then unmarshals /WEB-INF/portlet.xml and
 * /WEB-INF/web.xml from the ServletContext of the given config. It joins the two results through
 * the web application's postLoad, preBuild and postBuild steps and indexes each portlet definition
 * by its ObjectID. The mappings, the registry and the id map are static fields, so every instance
 * shares them and each init call replaces them. The two getters only read that state and return
 * null until init has run; postInit then calls
 * PortletDefinitionRegistry.setPortletDefinitionRegistryService.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;

import org.apache.pluto.om.common.ObjectID;
import org.apache.pluto.om.portlet.PortletApplicationDefinition;
import org.apache.pluto.om.portlet.PortletApplicationDefinitionList;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.portalImpl.om.portlet.impl.PortletApplicationDefinitionImpl;
import org.apache.pluto.portalImpl.om.portlet.impl.PortletApplicationDefinitionListImpl;
import org.apache.pluto.portalImpl.om.servlet.impl.WebApplicationDefinitionImpl;
import org.apache.pluto.portalImpl.services.portletdefinitionregistry.PortletDefinitionRegistry;
import org.apache.pluto.portalImpl.services.portletdefinitionregistry.PortletDefinitionRegistryService;
import org.apache.pluto.portalImpl.util.Properties;
import org.apache.pluto.portalImpl.xml.Constants;
import org.apache.pluto.portalImpl.xml.XmlParser;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.InputSource;

/**
 * SreePortletDefinitionRegistryService loads only the portlet application
 * definition of the dashboard context (by default "/sree") instead of all
 * app contexts. Only /WEB-INF/portlet.xml and /WEB-INF/web.xml of that
 * context are read.
 */
public class SreePortletDefinitionRegistryService extends PortletDefinitionRegistryService {
   /**
    * The default configuration mapping for portlet definition
    */
   public static final String DEFAULT_MAPPING_PORTLETXML =
      "/WEB-INF/data/xml/portletdefinitionmapping.xml";
   /**
    * The default configuration mapping for servlet definition
    */
   public static final String DEFAULT_MAPPING_WEBXML =
      "/WEB-INF/data/xml/servletdefinitionmapping.xml";
   /**
    * Property key for mapping file pathname
    */
   private static final String CONFIG_MAPPING_PORTLETXML = 
      "mapping.portletxml.configfile";
   /**
    * Property key for mapping file pathname
    */
   private static final String CONFIG_MAPPING_WEBXML = 
      "mapping.webxml.configfile";

   @Override
   public PortletApplicationDefinitionList getPortletApplicationDefinitionList() {
      // Hands out the shared static list itself, so callers see the list built by the latest init
      // call.
      return registry;
   }
    
   public PortletDefinition getPortletDefinition(ObjectID id) {
      // HashMap lookup over the ids gathered in init; an id that was never indexed, or any id
      // before init, gives null.
      return (PortletDefinition)definitions.get(id);
   }
    
   protected void init(ServletConfig config, Properties props)
      throws Exception 
   {
      ServletContext servletContext = config.getServletContext();
      
      // load the castor mapping for portlet.xml
      String mappingfilename = props.getString(CONFIG_MAPPING_PORTLETXML, 
                                               DEFAULT_MAPPING_PORTLETXML);
      // Both mappings must be loaded before loadAppDef, because it builds its unmarshallers from
      // these static fields.
      portletXmlMapping = loadMapping(servletContext, mappingfilename);
      
      // load the castor mapping for web.xml
      mappingfilename = props.getString(CONFIG_MAPPING_WEBXML, 
                                        DEFAULT_MAPPING_WEBXML);
      webXmlMapping = loadMapping(servletContext, mappingfilename);
      
      // A new list is made on every init call, so definitions from an earlier call are dropped
      // rather than merged.
      registry = new PortletApplicationDefinitionListImpl();
      
      // The context path, "/sree" unless the dashboard.context property says otherwise, only
      // labels error messages and is passed to the web app build steps; the XML files always come
      // from the ServletContext of config, whatever the path.
      PortletApplicationDefinition appDef = 
         loadAppDef(servletContext, SreeEnv.getProperty("dashboard.context", "/sree"));
         // The registry holds exactly one application definition, the one just loaded; any failure
         // in loadAppDef has already thrown, so nothing is added then.
         registry.add(appDef);
      
      // The id map is rebuilt after the registry is complete; if two portlets share an id, the
      // later one replaces the earlier.
      definitions = new HashMap();
      Iterator iter1 = registry.iterator();

      while(iter1.hasNext()) {
         PortletApplicationDefinition def =
            (PortletApplicationDefinition)iter1.next();
         Iterator iter2 = def.getPortletDefinitionList().iterator();

         while(iter2.hasNext()) {
            PortletDefinition portletDef = (PortletDefinition)iter2.next();
            definitions.put(portletDef.getId(), portletDef);
         }
      }
   }
   
   /**
    * Loading the castor mapping
    */
   private Mapping loadMapping(ServletContext servletContext, 
      String mappingfilename) throws UnavailableException 
   {
      // construct inputstream from mapping file
      InputStream mstream = servletContext.getResourceAsStream(mappingfilename);
      // getResourceAsStream returns null for a missing resource; closeQuietly below accepts that
      // null.
      InputSource is = new InputSource(mstream);
         
      // construct castor mapping
      Mapping mapping = new Mapping();
      try {
         mapping.loadMapping(is);
      } 
      catch (IOException ioe) {
         // Both failure kinds become UnavailableException, the type init callers expect, with the
         // original exception kept as the cause.
         throw (UnavailableException)
            new UnavailableException("Error reading mapping " + mappingfilename)
               .initCause(ioe);
      } 
      catch (MappingException me) {
         throw (UnavailableException)
            new UnavailableException("Invalid mapping " + mappingfilename)
               .initCause(me);
      }
      finally {
         // Runs whether parsing succeeds or throws, so the stream is always closed.
         closeQuietly(mstream);
      }
      
      return mapping;
   }

   /**
    * Closes the stream if it is not null, ignoring close errors.
    */
   private static void closeQuietly(InputStream in) {
      if (in != null) {
         try {
            in.close();
         }
         catch (IOException ignore) {
         }
      }
   }
    
   /**
    * Loading one web application definition
    */
   private PortletApplicationDefinition loadAppDef(ServletContext servletContext, String contextPath) 
         throws UnavailableException 
   {   
      // Checked before any resource is read so a missing context fails with a message naming the
      // path.
      if (servletContext == null)
         throw new UnavailableException("Unable to access context for " + contextPath);
         
      PortletApplicationDefinitionImpl def = null;
      WebApplicationDefinitionImpl webApp = null;

      // unmarshal the portlet.xml      
      InputStream istream = 
            servletContext.getResourceAsStream("/WEB-INF/portlet.xml");
      // The display name is used only in error messages; it may be null, which then appears in the
      // text as "null".
      String app = servletContext.getServletContextName();         
      if (istream == null)
         throw new UnavailableException(
            "The portlet.xml could not be found in context " + 
               app + " (" + contextPath + ")");
               
      InputSource source = new InputSource(istream);
      Unmarshaller unmarshaller = null;
      try {
         unmarshaller = new Unmarshaller(portletXmlMapping);
         unmarshaller.setEntityResolver(
            new XmlParser.EntityResolver(Constants.RES_PORTLET_DTDS,
               Constants.RES_PORTLET_DTD_NAMES)
         );
      } 
      catch (MappingException me) {
         // This try has no finally, so the stream is closed here before rethrowing; the later
         // finally only covers unmarshalling.
         closeQuietly(istream);
         throw (UnavailableException)
            new UnavailableException(
               "Unable to construct unmarshaller for portlet.xml at context " +
                  app).initCause(me);
      }
      
      // Elements the mapping does not describe are skipped instead of failing the unmarshal.
      unmarshaller.setIgnoreExtraElements(true);
      
      try {
         // A result of another type throws ClassCastException, which is not caught here but still
         // passes through the finally that closes the stream.
         def = (PortletApplicationDefinitionImpl) unmarshaller.unmarshal(source);
      } 
      catch (MarshalException me) {
         throw (UnavailableException)
            new UnavailableException(
               "Unable to unmarshal portlet.xml from context " + app)
               .initCause(me);
      } 
      catch (ValidationException ve) {
         throw (UnavailableException)
            new UnavailableException(
               "Unable to validate portlet.xml from context " + app)
               .initCause(ve);
      }
      finally {
         closeQuietly(istream);
      }
      
      // unmarshal the web.xml 
      InputStream istream2 = 
         servletContext.getResourceAsStream("/WEB-INF/web.xml");
      // A context with portlet.xml but no web.xml fails as a whole; the parsed portlet definition
      // is discarded.
      if (istream2 == null)
         throw new UnavailableException(
            "No web.xml found in context "  + app);
      else {
         InputSource source2 = new InputSource(istream2);
         Unmarshaller unmarshaller2 = null;
         try {
            unmarshaller2 = new Unmarshaller(webXmlMapping);
            unmarshaller2.setEntityResolver(
               new XmlParser.EntityResolver(
                  "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
                  "/org/apache/pluto/portalImpl/xml/web-app_2_3.dtd",
                  "web-app_2_3.dtd")
            );
         } 
         catch (MappingException me) {
            // Same as for portlet.xml: the finally below does not cover constructing the
            // unmarshaller, so the stream is closed here.
            closeQuietly(istream2);
            throw (UnavailableException)
               new UnavailableException(
                  "Unable to construct unmarshaller for web.xml from context " + 
                     app + ". Error message: " + me.getMessage())
                     .initCause(me);
         }
         
         // Extra web.xml elements are ignored, matching the portlet.xml handling.
         unmarshaller2.setIgnoreExtraElements(true);
         
         try {
            webApp = (WebApplicationDefinitionImpl) 
               unmarshaller2.unmarshal(source2);
         }
         catch (MarshalException me) {
            throw (UnavailableException)
               new UnavailableException(
                  "Unable to unmarshal web.xml from context " + app +
                     ". Error message: " + me.getMessage()).initCause(me);
         }
         catch (ValidationException ve) {
            throw (UnavailableException) new UnavailableException(
               "Unable to validate web.xml from context " + app +
                  ". Error message: " + ve.getMessage()).initCause(ve);
         }
         finally {
            closeQuietly(istream2);
         }
      }
      
      // post load, build, etc of the definitions
      Vector parameters = new Vector(2);
      // The build steps receive the portlet definition first and the context path second, in a
      // Vector sized for exactly those two entries.
      parameters.add(def);
      parameters.add(contextPath);

      try {
         // The three steps run in this order on the web app object; an exception from any of them
         // stops the rest and is rethrown as UnavailableException with the context name.
         webApp.postLoad(parameters);
         webApp.preBuild(parameters);
         webApp.postBuild(parameters);
      } 
      catch (Exception e) {
         throw (UnavailableException)
            new UnavailableException(
               "Problem: " + e.getMessage() + ". Context = " + app).
                  initCause(e);
      }
      
      // Only the portlet application definition is returned; the parsed web app object is not
      // stored in any field.
      return def;
   }

   public void postInit() throws Exception {
      // Called after init, once the registry and id map are filled.
      PortletDefinitionRegistry.setPortletDefinitionRegistryService();
   }
   
   /**
    * The castor mapping
    */
   private static Mapping webXmlMapping = null;
   /**
    * Static like the registry, so a later init replaces the mappings for all instances.
    */
   private static Mapping portletXmlMapping = null;
   
   /**
    * The registry of this service
    */
   private static PortletApplicationDefinitionListImpl registry;
   
   /**
    * The definitions of all web apps
    */
   private static Map definitions;
}
