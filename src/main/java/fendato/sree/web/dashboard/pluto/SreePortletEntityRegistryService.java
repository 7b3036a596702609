/*
 * Stores the portlet entity registry in the DataSpace "data" directory when a data space exists,
 * and otherwise uses the parent's file-based storage. init loads a Castor mapping and then calls
 * load. load reads the data space copy; if that copy does not exist yet, it first reads the web
 * application's portletentityregistry.xml through load2 and writes it to the data space with
 * store. Every read goes through readEntities, which replaces the inherited registry, and then
 * fill, which indexes each entity by its id string in portletEntitiesKeyObjectID. init must set
 * servletContext and mapping before load, load2 or store run.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeLog;
import fendato.util.DataSpace;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;

import org.apache.pluto.om.entity.PortletApplicationEntity;
import org.apache.pluto.om.entity.PortletEntity;
import org.apache.pluto.portalImpl.om.entity.impl.PortletApplicationEntityListImpl;
import org.apache.pluto.portalImpl.services.portletentityregistry.PortletEntityRegistryServiceFileImpl;
import org.apache.pluto.portalImpl.util.Properties;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

/**
 * This is an extension of PortletEntityRegistryServiceFileImpl that keeps
 * the registry in the data space when one is available, instead of the
 * file in the webapps directory.
 */
public class SreePortletEntityRegistryService
   extends PortletEntityRegistryServiceFileImpl
{
   public void init(ServletConfig config, Properties properties)
      throws Exception
   {
      // Must be set before load, because load2 resolves the registry file through this context.
      servletContext = config.getServletContext();

      // mapping can be file type specific.
      String mappingfile = properties.getString("mapping.configfile", DEFAULT_MAPPING2);
      // The mapping path comes from the "mapping.configfile" property, or DEFAULT_MAPPING2 when
      // the property is absent.
      mapping = loadMapping(servletContext, mappingfile);
      
      load();
   }
   
   /**
    * Loading the castor mapping
    */
   private Mapping loadMapping(ServletContext servletContext, 
      String mappingfilename) throws UnavailableException 
   {
      // construct inputstream from mapping file
      InputSource is = new InputSource(
         servletContext.getResourceAsStream(mappingfilename));
         
      // construct castor mapping
      Mapping mapping = new Mapping();
      
      try {
         mapping.loadMapping(is);
      } 
      catch (IOException ioe) {
         throw (UnavailableException)
            new UnavailableException("Error reading mapping " + mappingfilename)
               .initCause(ioe);
      } 
      catch (MappingException me) {
         throw (UnavailableException)
            new UnavailableException("Invalid mapping " + mappingfilename)
               .initCause(me);
      }
      
      return mapping;
   }

   /**
    * Loads this PortletEntityRegistry instance via castor mapping
    */
   public void load() throws IOException {
      DataSpace space = DataSpace.getDataSpace();

      if(space != null) {
         // no registry in the data space yet, load the web app one and store it
         if(!space.exists("data", "portletentityregistry.xml")) {
            // Seeds the data space on first use: after store writes the file, later loads take the
            // else branch and read the stored copy.
            load2(); store();
         }
         else {
            try {
               InputStream input = space.getInputStream("data", "portletentityregistry.xml");

               try {
                  // InputStreamReader without a charset decodes with the platform default
                  // encoding.
                  readEntities(new InputStreamReader(input));
               }
               finally {
                  // The stream goes back to the data space even when parsing throws.
                  space.releaseInputStream(input);
               }
            }
            catch(IOException ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               throw ex;
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               // Non-IO failures become an IOException carrying only the toString text; the
               // original exception is not chained as the cause.
               throw new IOException(ex.toString());
            }

            // Runs only after a successful read, so the index never reflects a half-parsed
            // registry.
            fill();
         }
      }
      else {
         load2();
      }
   }

   protected void load2() throws IOException {
      // construct inputstream from config file
      String file = "WEB-INF/data/portletentityregistry.xml";

      // getRealPath can return null, for example when the web application is not expanded on disk;
      // the null then selects the resource stream below.
      if(!new File(file).isAbsolute()) {
         file = servletContext.getRealPath(file);
      }

      // Falls back to the CONFIG_FILE2 resource; if that resource is also missing, the null stream
      // makes the InputStreamReader constructor throw NullPointerException before the try is
      // reached.
      InputStreamReader is = file != null && new File(file).exists() ?
         (InputStreamReader) new FileReader(file) :
         new InputStreamReader(servletContext.getResourceAsStream(CONFIG_FILE2));

      try {
         readEntities(is);
      }
      catch(IOException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw ex;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw new IOException(ex.toString());
      }
      finally {
         is.close();
      }

      fill();
   }

   protected void readEntities(InputStreamReader is) throws Exception {
      // load mapping
      Unmarshaller unmarshaller = new Unmarshaller(mapping);
      // Replaces the inherited registry field; the cast throws if the mapping produces a different
      // root type.
      registry = (PortletApplicationEntityListImpl) unmarshaller.unmarshal(is);
      // load extras
      registry.postLoad(null);
      registry.preBuild(null);
      registry.postBuild(null);
   }

   protected void fill() {
      java.util.Iterator iter1 = registry.iterator();

      while (iter1.hasNext()) {
         PortletApplicationEntity app =
            (PortletApplicationEntity) iter1.next();
         java.util.Iterator iter2 = app.getPortletEntityList().iterator();

         while (iter2.hasNext()) {
            PortletEntity entity = (PortletEntity) iter2.next();
            // fill only adds entries and never clears the map, so entries from an earlier load
            // stay unless the same id string overwrites them.
            portletEntitiesKeyObjectID.put(entity.getId().toString(), entity);
         }
      }
   }

   @Override
   public void store() throws IOException {
      DataSpace space = DataSpace.getDataSpace();

      if(space != null) {
         try {
            // On the first store the "data" directory may not exist yet, so it is created before
            // the file is opened.
            if(!space.exists(null, "data")) {
               space.makeDirectory("data");
            }

            OutputStream output = space.getOutputStream("data", "portletentityregistry.xml");

            try {
               OutputStreamWriter os = new OutputStreamWriter(output);
               Marshaller marshaller = new Marshaller(os);
               marshaller.setMapping(mapping);
               // preStore runs before marshalling and postStore after it; if marshal throws,
               // postStore is skipped.
               registry.preStore(null);
               marshaller.marshal(registry);
               registry.postStore(null);
            }
            finally {
               // The output stream is released to the data space whether or not marshalling
               // succeeds.
               space.releaseOutputStream(output);
            }
         }
         catch(IOException ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            throw ex;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            throw new IOException(ex.toString());
         }
      }
      else {
         // Without a data space, the parent's file-based store is used.
         super.store();
      }
   }

   /**
    * The default configuration mapping
    */
   private static final String DEFAULT_MAPPING2 =
      "/WEB-INF/data/xml/portletentitymapping.xml";
   /**
    * Path to current registry configuration file
    */
   private static final String CONFIG_FILE2 = "/WEB-INF/data/portletentityregistry.xml";
}
