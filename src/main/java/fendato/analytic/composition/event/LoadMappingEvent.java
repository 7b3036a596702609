package fendato.analytic.composition.event;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.uql.viewsheet.VSCube;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uploading map mapping information to the browser, which is used
 * to display map mapping information in 'Choose Feature Names' dialog
 */
public class LoadMappingEvent extends CheckFeatureNamesEvent {
   /**
    * Create an empty <tt>LoadMappingEvent</tt>
    */
   public LoadMappingEvent() {
      super();
   }

   /**
    * Constructor
    */
   public LoadMappingEvent(VSCube cube, MapLayer curLayer) {
      super(cube, curLayer);
   }


   /**
    * Returns a name representing this event class.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Mapping");
   }

   /**
    * Uploading map mapping information to the browser, which is used
    * to display map mapping information in 'Choose Feature Names' dialog
    */
   protected MapNameResolver getResolver(RuntimeViewsheet rvs)
      throws Exception {
      // Start from the base resolver. Only when a mapping directory is configured and the
      // requested file lies inside it do the file's featureNames entries replace the current
      // resolutions. A rejected path or a missing featureNames element returns the base resolver
      // with its resolutions untouched.
      MapNameResolver resolver = super.getResolver(rvs);
      MapLayerManager mgr = MapLayerManager.getManager();
      String mref = (String) get("mapping");
      String mdir = ReportEnv.getProperty("map.mapping.dir");

      // Without the map.mapping.dir property, no mapping file is read at all.
      if(mdir != null) {
         File mfile = new File(mdir, mref);

         // A mapping name that resolves outside the directory, for example through '..' segments,
         // is rejected and logged rather than parsed.
         if(!isInsideDir(new File(mdir, "."), mfile)) {
            ReportLog.print("Invalid feature name mapping file", ReportLog.WARNING);
            return resolver;
         }

         // parse the xml
         Document doc = Tool.parseXML(new FileInputStream(mfile), "UTF8");
         // get root element
         Element root = doc.getDocumentElement();
         Element node = Tool.getChildNodeByTagName(root, "featureNames");

         if(node != null) {
            FeatureNameResolver fresolver = new FeatureNameResolver();
            fresolver.parseXML(node);
            // Existing resolutions are cleared only after the file has parsed, so a parse
            // exception leaves them in place.
            resolver.clear();

            Enumeration layers = resolver.getLayers();

            while(layers.hasMoreElements()) {
               MapLayer layer = (MapLayer) layers.nextElement();
               Map map = fresolver.getResolvedFeatures(layer);
               Iterator itr = map.keySet().iterator();

               while(itr.hasNext()) {
                  // Each key is an attribute map that includes FEATURE_NAME. It is copied before
                  // that entry is removed so the parsed map is left unchanged; the remaining
                  // attributes identify the row.
                  Map key = (Map) itr.next();
                  Map attrs = new HashMap(key);
                  String name = (String)attrs.remove("FEATURE_NAME");
                  MapFeature feature = layer.getFeature((String) map.get(key));
                  resolver.resolve(attrs, name, feature);
               }
            }
         }
         else {
            ReportLog.print("Invalid feature name mapping file", ReportLog.WARNING);
         }
      }

      return resolver;
   }

   /**
    * Check if a file is located inside the given directory.
    */
   private static boolean isInsideDir(File dir, File file) throws IOException {
      // Canonical paths resolve '.' and '..' segments and symbolic links before the prefix
      // comparison.
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();

      // The trailing separator stops a sibling directory from matching. For example, base /maps
      // must not accept /maps2/a.xml.
      if(!base.endsWith(File.separator)) {
         base = base + File.separator;
      }

      return path.startsWith(base);
   }
}
