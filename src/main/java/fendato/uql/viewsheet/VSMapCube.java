package fendato.uql.viewsheet;

import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VSMapCube is the cube of a map: dimensions whose levels are map layers,
 * the features chosen as geography parameters (a feature of a layer, by
 * layer id), and the map data, which gives for each key of the data (the
 * codes of the parent features and the name, separated by "/") the feature
 * it is shown as. A key of n parts is a feature of the layer of the n-th
 * level of a dimension.
 */
public class VSMapCube extends VSCube {
   /**
    * Create an empty map cube.
    */
   public VSMapCube() {
      super();
   }

   /**
    * Get the geography parameters: the feature id (String) chosen for a
    * layer id (Integer), in the order of the layer ids.
    */
   public Map getGeographyParameterMap() {
      return geography;
   }

   /**
    * Add the feature a key of the data is shown as.
    * @param key the key of the data.
    * @param feature the id of the feature.
    */
   public void addMapData(String key, String feature) {
      mapData.put(key, feature);
   }

   /**
    * Remove all the map data.
    */
   public void clearMapData() {
      mapData.clear();
   }

   /**
    * Get the feature a key of the data is shown as, null if none is set.
    */
   public String getMapData(String key) {
      return (String) mapData.get(key);
   }

   /**
    * Get the keys of the map data, in the order they were added.
    */
   public String[] getMapKeys() {
      return (String[]) mapData.keySet().toArray(new String[mapData.size()]);
   }

   /**
    * Get the layer of the features of a key (MapResolverHelper.getKey): the
    * key holds a code for each layer above its own, in the order of the
    * manager's layers, then the feature name.
    * @return the layer, or null if the manager has fewer layers.
    */
   public MapLayer getLayer(String key) {
      int depth = key.split("/").length;
      Enumeration layers = MapLayerManager.getManager().getLayers();

      for(int i = 1; layers.hasMoreElements(); i++) {
         MapLayer layer = (MapLayer) layers.nextElement();

         if(i == depth) {
            return layer;
         }
      }

      return null;
   }

   /**
    * Write the geography parameters and the map data.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      for(Object key : geography.keySet()) {
         writer.println("<geography layer=\"" + key + "\"><![CDATA[" + geography.get(key) +
            "]]></geography>");
      }

      for(Object key : mapData.keySet()) {
         writer.println("<mapData key=\"" + Tool.escape((String) key) + "\"><![CDATA[" +
            mapData.get(key) + "]]></mapData>");
      }
   }

   /**
    * Read the geography parameters and the map data.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      geography.clear();
      mapData.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "geography");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         geography.put(Integer.valueOf(Tool.getAttribute(node, "layer")), Tool.getValue(node));
      }

      list = Tool.getChildNodesByTagName(elem, "mapData");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         mapData.put(Tool.getAttribute(node, "key"), Tool.getValue(node));
      }
   }

   /**
    * Clone the cube with copies of its parameters and map data.
    */
   @Override
   public Object clone() {
      VSMapCube cube = (VSMapCube) super.clone();
      cube.geography = new TreeMap(geography);
      cube.mapData = new LinkedHashMap(mapData);
      return cube;
   }

   private TreeMap geography = new TreeMap();
   private LinkedHashMap mapData = new LinkedHashMap();
}
