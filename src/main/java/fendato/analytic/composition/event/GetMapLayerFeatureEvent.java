package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetMapLayerFeatureCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Event fired to get values of the map layer(map layer map features)
 */
public class GetMapLayerFeatureEvent extends AssetEvent {
   /**
    * Constructor to create an empty GetMapLayerFeatureEvent.
    */
   public GetMapLayerFeatureEvent() {
   }


   /**
    * Constructor to create an GetMapLayerFeatureEvent
    *
    * @param parentLayerKey parent map layer key.
    * @param currentLayerID current map layer ID.
    */
   public GetMapLayerFeatureEvent(String parentLayerKey, String currentLayerID) {
      this();
      put("parentLayerKey", parentLayerKey);
      put("currentLayerID", currentLayerID);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Map Layer Values");
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() { return new String[0]; }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param box the command box used to contain processing events.
    */
   public void process(AssetCommand box) throws Exception {
      ItemList currLocKeys = get("currentLocationKeys") == null ? null
         : (ItemList) get("currentLocationKeys");
      ItemList currLocIds = get("currentLocationIds") == null ? null
         : (ItemList) get("currentLocationIds");

      MapLayerManager mapManager = MapLayerManager.getManager();


      GetMapLayerFeatureCommand mapLayerFeatureCommand;

      java.util.Vector features = new Vector();

      if(currLocKeys != null && currLocIds != null) {
         mapLayerFeatureCommand = new GetMapLayerFeatureCommand("featureLabels");


         Object[] keys = currLocKeys.toArray();
         Object[] ids = currLocIds.toArray();

         for(int i=0; i < keys.length; i++) {
            MapLayer currentLayer = mapManager.getLayer(Integer.parseInt((String)ids[i]));
            String mapFKey = (String)keys[i];
            String[] mapKeys = mapFKey.split("/");
            MapFeature feature = currentLayer.getFeature(mapKeys[mapKeys.length-1]);

            if(feature != null) {
               features.addElement(feature);
            }
         }
      }
      else {
         mapLayerFeatureCommand = new GetMapLayerFeatureCommand("MapLayerFeatures");
         String parentLayerKey = (String)get("parentLayerKey");
         String currentLayerID = (String)get("currentLayerID");

         if(parentLayerKey == null || "null".equals(parentLayerKey)) {
            Enumeration layerFeatures =
               mapManager.getLayer(Integer.parseInt(currentLayerID)).getFeatures();

            while(layerFeatures.hasMoreElements()) {
               features.addElement(layerFeatures.nextElement());
            }
         }
         else if(parentLayerKey != null) {
            HashMap filters = new HashMap();
            int currentLayerId = Integer.parseInt(currentLayerID);

            String[] parentInfs = parentLayerKey.split(";");

            for(int i= 0; i< parentInfs.length; i++) {
               String[] parentInf = parentInfs[i].split(",");

               if(parentInf.length == 2) {
                  String pId = parentInf[0];
                  String code = parentInf[1];

                  MapLayer pLayer = mapManager.getLayer(Integer.parseInt(pId));
                  filters.put(pLayer.getCodeAttribute(), code);
               }
            }

            Enumeration layerFeatures = mapManager.getLayer(currentLayerId).getFeatures(filters);

            while(layerFeatures.hasMoreElements()) {
               features.addElement(layerFeatures.nextElement());
            }
         }
      }

      sortFeature(features);

      ItemList names = new ItemList("names");
      ItemList map_keys = new ItemList("keys");
      for(int i=0; i< features.size(); i++) {
         MapFeature feature = (MapFeature) features.get(i);
         if(feature != null) {
            names.addItem(feature.getName());
            map_keys.addItem(feature.getCode());
         }
      }
      mapLayerFeatureCommand.setNames(names);
      mapLayerFeatureCommand.setKeys(map_keys);

      box.addCommand(mapLayerFeatureCommand);
   }

   private void sortFeature(java.util.Vector features) {
      java.util.Collections.sort(features, new java.util.Comparator() {
         public int compare(Object o1, Object o2) {
            int val = 0;
            String name1 = o1.toString();
            String name2 = o2.toString();
            if("United States".equals(name1)) {
               val = -1;
            }
            else if("United States".equals(name2)) {
               val = 1;
            }
            else {
               val = name1.compareTo(name2);
            }

            return val;
         }
      });
   }
}
