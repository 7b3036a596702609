package fendato.report.map;

import fendato.report.TableLens;
import fendato.report.internal.Util;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XMapInfo;
import fendato.util.DPoint;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An adapter for attributes spread over multiple map layers.
 */
public class MapResolverHelper {
   /**
    * Constructor.
    */
   public MapResolverHelper(XMapInfo info) {
      this.info = info;
   }

   /**
    * Get a feature by code, caching the lookup per layer.
    */
   public MapFeature getFeature(MapLayer layer, String code) {
      MapFeature feature = null;
      
      // The per-layer cache is created on first use.
      if(featureCodes == null) {
         featureCodes = new HashMap();
      }
      
      Map map = (Map) featureCodes.get(layer);      

      if(map == null) {
         map = new HashMap();
         featureCodes.put(layer, map);
      }

      feature = (MapFeature) map.get(code);
      
      // A code the layer can't resolve is stored as null, and get can't tell that from a miss, so
      // it is looked up again on each call.
      if(feature == null) {
         feature = layer.getFeature(code);
         map.put(code, feature);
      }
         
      return feature;
   }
   
   /** 
    * Remove a feature from feature code hash map, if the feature 
    * is not valid for any reason
    */
   public void remove(MapFeature feature)
   {
      // The resolver is told first. The cached entry for the code is then dropped, so the next
      // getFeature asks the layer again.
      info.getResolver().remove(feature);
         
      // featureCodes stays null until getFeature has been called once.
      Map map = featureCodes == null ? null :
         (Map) featureCodes.get(feature.getLayer());   
      
      if(map != null) {
         map.remove(feature.getCode());
      }
   }

   /**
    * Get the feature code for a layer and row.
    */
   public String getCode(MapLayer layer, int row) {
      String code = null;
      HashMap attributes = getAttributes(layer, row);

      if(attributes != null) {
         String featureName = getFeatureName(layer, row);

         // A row whose upper layers don't resolve, or that has no feature name, yields a null
         // code.
         if(featureName != null) {
            code = info.getResolver().getFeatureCode(attributes, featureName,
                                                     layer);
         }
      }

      return code;
   }

   /**
    * Get the row in the parent (upper) layer that corresponds to a row in a
    * lower layer. Return -1 if no match is found.
    */
   public int getParentRow(MapLayer layer, MapLayer parentLayer, int row) {
      int col, prow;
      TableLens rlens = getTable(layer);
      TableLens tlens = getTable(parentLayer);
      int ncol = tlens.getColCount();
      int nrow = -1;

      // skip a trailing Dummy column
      Object header = Util.getHeader(tlens, ncol - 1);

      // A trailing column headed "Dummy" takes no part in the match.
      if("Dummy".equals(header)) {
         ncol--;
      }

      // search the higher layer for a matching combination
      for(prow = tlens.getHeaderRowCount(); tlens.moreRows(prow); prow++) {
         for(col = 0; col < ncol; col++) {
            // Column col of each parent row is compared with the same column index of the child
            // row, so the parent table's columns must line up with the child table's leading
            // columns. The first parent row that matches all of them wins.
            if(!Tool.equals(tlens.getObject(prow, col), rlens.getObject(row, col))) {
               break;
            }
         }

         if(col == ncol) {
            nrow = prow;
            break;
         }
      }

      return nrow;
   }

   /**
    * Get the attributes. Going from the 'top down', for every upper layer we
    * use the code of a mapped geography parameter if there is one, otherwise
    * we resolve the code from the row's value in that layer's geography
    * column.
    * @param layer the map layer.
    * @param row the data row index.
    * @return the HashMap containing feature code attribute values, or null if
    * a value of the row can't be resolved.
    */
   public HashMap getAttributes(MapLayer layer, int row) {
      HashMap attributes = new HashMap();
      Enumeration layers = MapLayerManager.getManager().getLayers();
      TableLens tlens = getTable(layer);

      while(layers.hasMoreElements()) {
         MapLayer lyr2 = (MapLayer) layers.nextElement();

         // Only layers above the given one are visited. If the layer isn't in the manager's list,
         // every layer is visited.
         if(lyr2.equals(layer)) {
            break;
         }

         Enumeration mfs = info.getGeographyParameters();
         boolean found = false;

         while(mfs.hasMoreElements()) {
            MapFeature mfeat = (MapFeature) mfs.nextElement();

            // A geography parameter on this layer overrides the row's value, and only the first
            // such parameter counts.
            if(mfeat.getLayer().equals(lyr2)) {
               attributes.put(mfeat.getLayer().getCodeAttribute(),
                              mfeat.getCode());
               found = true;
               break;
            }
         }

         if(!found) {
            String code = null;
            DataRef gcol = info.getGeographyColumn(lyr2);

            if(gcol != null) {
               int gidx = Util.findColumn(tlens, gcol);

               if(gidx != -1) {
                  Object val = tlens.getObject(row, gidx);

                  if(val != null) {
                     val = Tool.toString(val);
                     // The codes already gathered for higher layers are passed in, so each layer's
                     // code is resolved within its upper layers. This depends on the manager
                     // listing layers top down.
                     code = info.getResolver().getFeatureCode(attributes,
                                                 (String) val, lyr2);

                     // if couldn't find code, then this row is invalid
                     if(code == null) {
                        // A value that is present in the row but can't be resolved invalidates the
                        // whole row. A missing column or a null cell only leaves that layer's code
                        // null.
                        return null;
                     }
                  }
               }
            }

            // put code [null] in the table
            attributes.put(lyr2.getCodeAttribute(), code);
         }
      }

      return attributes;
   }

   /**
    * Clear the layer tables.
    */
   public void clear() {
      layerTables.clear();
   }

   /**
    * Get the iterator of layers.
    */
   public Iterator getLayers() {
      return layerTables.keySet().iterator();
   }

   /**
    * Add a table for a layer.
    */
   public void addTable(MapLayer layer, TableLens tbl) {
      layerTables.put(layer, tbl);
   }

   /**
    * Get the table for a layer.
    */
   public TableLens getTable(MapLayer layer) {
      return (TableLens) layerTables.get(layer);
   }

   /**
    * Get the column index for the feature name in the data column.
    */
   public int getFeatureColumn(MapLayer layer) {
      TableLens tlens = getTable(layer);
      return Util.findColumn(tlens, info.getGeographyColumn(layer));
   }

   /**
    * Get the parent map layer of a map layer, i.e. the layer listed just
    * before it in the map info.
    */
   public MapLayer getParentLayer(MapLayer layer) {
      MapLayer lyr0 = null;
      // This follows the info's layer order, not the manager's. It returns null for the first
      // layer, and a layer not in the info yields the last one.
      Enumeration layers = info.getLayers();

      while(layers.hasMoreElements()) {
         MapLayer lyr2 = (MapLayer) layers.nextElement();

         if(lyr2.equals(layer)) {
            break;
         }

         lyr0 = lyr2;
      }

      return lyr0;
   }

   /**
    * Get a feature name for a row.
    */
   public String getFeatureName(MapLayer layer, int row) {
      String name = null;
      int fidx = getFeatureColumn(layer);

      // -1 means the geography column for this layer isn't in its table.
      if(fidx >= 0) {
         Object val = getTable(layer).getObject(row, fidx);

         if(val != null) {
            name = Tool.toString(val);
         }
      }

      return name;
   }

   /**
    * Get a key for a map of feature attributes up to a layer.
    */
   public static String getKey(Map map, MapLayer layer) {
      StringBuffer sb = new StringBuffer();
      Enumeration layers = MapLayerManager.getManager().getLayers();

      while(layers.hasMoreElements()) {
         MapLayer lyr = (MapLayer) layers.nextElement();

         if(lyr.equals(layer)) {
            break;
         }

         String code = (String) map.get(lyr.getCodeAttribute());

         if(code == null) {
            sb.append("null");
         } else {
            sb.append(code);
         }

         sb.append('/');
      }

      // The key is the code of each upper layer in manager order, each followed by '/', and then
      // the feature name. A missing code is written as "null", so codes "a" and none with name "X"
      // give "a/null/X".
      sb.append((String) map.get("FEATURE_NAME"));
      return sb.toString();
   }

   /**
    * Get a map of feature attributes by key. This is the inverse operation of
    * getKey(map, layer).
    */
   public static HashMap getAttributes(String key) {
      HashMap map = new HashMap();
      // This splits the getKey format, and the last token is the feature name. A code or name
      // containing '/' or equal to "null" won't round-trip, and a null name comes back as the
      // string "null".
      String[] toks = key.split("/");
      Enumeration layers = MapLayerManager.getManager().getLayers();
      int i = 0;

      // The loop stops one short of the last token, leaving it for the name. It also stops early
      // if there are fewer layers than tokens.
      for(; layers.hasMoreElements() && i < toks.length - 1; i++) {
         MapLayer lyr = (MapLayer) layers.nextElement();

         if("null".equals(toks[i])) {
            map.put(lyr.getCodeAttribute(), null);
         } else {
            map.put(lyr.getCodeAttribute(), toks[i]);
         }
      }

      map.put("FEATURE_NAME", toks[toks.length - 1]);
      return map;
   }

   /**
    * Check if a feature is the parent for another feature.
    */
   public boolean isParent(MapFeature feat1, MapFeature feat2) {
      // A missing feature counts as a parent of anything.
      if(feat1 == null || feat2 == null) {
         return true;
      }

      Enumeration layers = MapLayerManager.getManager().getLayers();

      while(layers.hasMoreElements()) {
         MapLayer lyr = (MapLayer) layers.nextElement();
         String code1 = null;
         String code2 = null;

         switch(lyr.getLevel()) {
         case 1:
            code1 = feat1.getContinentCode();
            code2 = feat2.getContinentCode();
            break;
         case 2:
            code1 = feat1.getNationCode();
            code2 = feat2.getNationCode();
            break;
         case 3:
            code1 = feat1.getStateCode();
            code2 = feat2.getStateCode();
            break;
         case 4:
            code1 = feat1.getCountyCode();
            code2 = feat2.getCountyCode();
            break;
         case 5:
            code1 = feat1.getZip3Code();
            code2 = feat2.getZip3Code();
            break;
         }

         // On feat1's own layer, its own code is compared in place of the level code.
         if(lyr.equals(feat1.getLayer())) {
            code1 = feat1.getCode();
         }

         // Only two known codes that differ disprove the relation. A code absent on either side is
         // treated as compatible.
         if(code1 != null && code2 != null && !code1.equals(code2)) {
            return false;
         }

         // Layers below feat1's layer are not checked.
         if(lyr.equals(feat1.getLayer())) {
            break;
         }
      }

      return true;
   }

   /**
    * Gets the map feature objects at a lower resolution than given layer can
    * map. If given an existing feature as a param, the possible return
    * should be child of that feature at the lower resolution.
    * @param layer the given map layer.
    * @param feature the given map feature object which is null for top layer.
    * @param row the data row index.
    * @return the subfeatures of the given feature at lower resolution of the
    * given level row.
    */
   public MapFeature[] getSubFeatures(MapLayer layer, MapFeature feature,
                                      int row) {
      MapLayerManager manager = MapLayerManager.getManager();
      Iterator iter = layer.getIdentifyingAttributes().iterator();
      ArrayList list = new ArrayList();
      
      while(iter.hasNext()) {
         MapLayer idcject = manager.getLayer((String)iter.next());

         if(idcject != null) {
            list.add(idcject);
         }
      }

      // add given layer
      list.add(layer);

      // sort layers by level
      Collections.sort(list, new Comparator() {
         public int compare(Object o1, Object o2) {
            int result = 0;
            MapLayer mapl1 = (MapLayer) o1;
            MapLayer mapl2 = (MapLayer) o2;
            
            if(mapl1.getLevel() < mapl2.getLevel()) {
               result = -1;
            } 
            else if(mapl1.getLevel() > mapl2.getLevel()) {
               result = 1;
            }
            
            return result;
         }
      });
      
      MapLayer lower = null;
      MapLayer parentLy = getParentLayer(layer);

      // get layer of the given (or parent) feature
      if(feature != null) {
         lower = feature.getLayer();
      }
      else if(parentLy != null) {
         // Without a given feature, the parent layer's feature for the matching parent row becomes
         // the container to search within.
         int prow = getParentRow(layer, parentLy, row);
         String code = prow < 0 ? null : getCode(parentLy, prow);
         
         if(code != null) {
            lower = parentLy;
            feature = parentLy.getFeature(code);
         }
      }

      // get next lower layer of given layer
      int idx = list.indexOf(lower);
      
      // The search starts one level below the container's layer. If that layer is last or not in
      // the list, it starts at the first entry.
      if(idx != -1 && idx < list.size() -1) {
         lower = (MapLayer) list.get(idx + 1);
      }
      else {
         lower = (MapLayer) list.get(0);
      }

      Vector v = new Vector();
      boolean gotVal = false;
      
      // loop until found data, or finding nothing at the lowest level
      while(v.size() == 0) {
         // gotVal is set only after a pass found nothing. The first pass therefore uses the
         // starting layer, and each later pass steps one level down until the list ends.
         if(gotVal) {
            idx = list.indexOf(lower);
            idx++;

            // lowest level found, exit loop
            if(idx == list.size()) {
               break;
            }
            
            lower = (MapLayer) list.get(idx);
         }

         Enumeration mfs = info.getGeographyParameters();
         boolean found = false;
         
         // get features contained in given feature
         while (mfs.hasMoreElements()) {
            MapFeature feat2 = (MapFeature) mfs.nextElement();
            
            if(feat2.getLayer().equals(lower)) {
               if(isParent(feature, feat2)) {
                  v.add(feat2);
               }
               
               found = true;
               break;
            }
         }

         // a parameter on this layer ends the search
         if(found) {
            // A parameter on this level ends the search even when it isn't inside the container,
            // which leaves the result empty.
            break;
         }
         
         // add all features contained in this layer
         TableLens lens = null;

         // A fully resolvable data table supplies the features from its rows instead of the
         // layer's full feature set. Those rows are not filtered by the container feature.
         if(info.getGeographyColumn(lower) != null &&
            isLayerComplete(lower)) {
            lens = getTable(lower);
         }
         
         if(lens != null) {
            for(int j = lens.getHeaderRowCount(); lens.moreRows(j); j++) {
               String code = getCode(lower, j);
               
               if(code != null) {
                  v.add(getFeature(lower, code));
               }
            }
         }
         else {
            Enumeration featureEnum;
            
            if(feature == null) {
               featureEnum = lower.getFeatures();
            }
            else {
               // get code hashmap for parent feature
               HashMap geoMap = new HashMap();
               
               if(feature.getContinentCode() != null) {
                  geoMap.put("CONTINENT_CODE", feature.getContinentCode());
               }
               
               if(feature.getNationCode() != null) {
                  geoMap.put("NATION_CODE", feature.getNationCode());
               }
               
               if(feature.getStateCode() != null) {
                  geoMap.put("STATE_CODE", feature.getStateCode());
               }
                                              
               if(feature.getCountyCode() != null) {
                  geoMap.put("COUNTY_CODE", feature.getCountyCode());
               }
               
               if(feature.getZip3Code() != null) {
                  geoMap.put("ZIP3_CODE", feature.getZip3Code());
               }
               
               // add current feature code in code hashmap
               geoMap.put(feature.getLayer().getCodeAttribute(), 
                              feature.getCode());
               
               // get features contained in given feature
               featureEnum = lower.getFeatures(geoMap);
            }
            
            while(featureEnum.hasMoreElements()) {
               v.add(featureEnum.nextElement());
            }
         }
         
         if(v.size() == 0) {
            gotVal = true;
         }
      }

      // sorted by its string value
      Collections.sort(v, new Comparator() {
         public int compare(Object o1, Object o2) {
            int result;
            
            // always give priority to 'United States'
            if("United States".equals(o1.toString())) {
               result = -1;
            } 
            else if("United States".equals(o2.toString())) {
               result = 1;
            } 
            else {
               String s1 = Tool.toString(o1);
               String s2 = Tool.toString(o2);
               result = s1.compareTo(s2);
            }

            return result;
         }
      });

      MapFeature[] lower2 = new MapFeature[v.size()];
      v.toArray(lower2);
      return lower2;
   }

   /**
    * Check if all data fields of a layer map to a feature.
    */
   public boolean isLayerComplete(MapLayer layer) {
      TableLens lens = getTable(layer);

      for(int j = lens.getHeaderRowCount(); lens.moreRows(j); j++) {
         if(getCode(layer, j) == null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Get a point within the available data of the first layer.
    * @return the point at the upper left corner of the data.
    */
   public DPoint getViewPosition() {
      double minx = Double.POSITIVE_INFINITY;
      double miny = Double.POSITIVE_INFINITY;
      MapLayerManager mgr = MapLayerManager.getManager();
      Iterator i = getLayers();

      // Only the first layer from layerTables is used. With several layers, HashMap iteration
      // order decides which one.
      if(i.hasNext()) {
         MapLayer layer = (MapLayer) i.next();
         TableLens lens = getTable(layer);

         for(int r = lens.getHeaderRowCount(); lens.moreRows(r); r++) {
            String code = getCode(layer, r);

            if(code != null) {
               MapFeature ft = getFeature(layer, code);

               // The feature is replaced by its enclosing county, state, nation or continent,
               // using the most specific code that is set, and that feature's bounds are used.
               if(ft.getCountyCode() != null) {
                  ft = mgr.getLayer(4).getFeature(ft.getCountyCode());
               }
               else if(ft.getStateCode() != null) {
                  ft = mgr.getLayer(3).getFeature(ft.getStateCode());
               }
               else if(ft.getNationCode() != null) {
                  ft = mgr.getLayer(2).getFeature(ft.getNationCode());
               }
               else if(ft.getContinentCode() != null) {
                  ft = mgr.getLayer(1).getFeature(ft.getContinentCode());
               }

               minx = Math.min(minx, ft.getBounds().getMinX());
               miny = Math.min(miny, ft.getBounds().getMinY());
            }
         }
      }

      if(minx < Double.POSITIVE_INFINITY && miny < Double.POSITIVE_INFINITY)
      {
         return new DPoint(minx, miny);
      }

      // If no row resolves, both minimums stay infinite and the origin is returned.
      return new DPoint(0, 0);
   }

   /**
    * Zoom back the map and return it to its normal state before any mouse
    * zooming.
    * @return the size of the zoom factor in a magnitude of 1.
    */
   public double zoomBack(TableLens lens) {
      // make sure the layers of all parameters of the info are visible
      Enumeration mfs = info.getGeographyParameters();

      while(mfs.hasMoreElements()) {
         MapFeature feat = (MapFeature) mfs.nextElement();
         MapLayer layer = feat.getLayer();
         info.setLayerVisible(layer, true);
      }

      double zf = 0;
      // A separate helper gets the same lens for every layer, so this helper's own tables stay
      // unchanged.
      MapResolverHelper helper = new MapResolverHelper(info);
      Enumeration layers = info.getLayers();

      while(layers.hasMoreElements()) {
         MapLayer layer = (MapLayer) layers.nextElement();

         // zf holds the smallest zoom threshold seen. A value of 0 counts as unset, so the next
         // layer's threshold replaces it.
         if(zf == 0) {
            zf = layer.getZoomThreshold();
         }
         else if(zf > layer.getZoomThreshold()) {
            zf = layer.getZoomThreshold();
         }

         info.setLayerVisible(layer, true);

         if(lens != null) {
            helper.addTable(layer, lens);
         }
      }

      // For example, thresholds 3 and 2 give 2, which then becomes 3. A result of exactly 1 is
      // kept, and with no layers 0 becomes 1.
      if(zf != 1) {
         zf += 1;
      }

      info.setViewPosition(helper.getViewPosition());
      info.setToolType(0);
      info.setZoomLevel(zf);
      return zf;
   }

   /**
    * Zoom back the map and return it to its normal state before any mouse
    * zooming.
    * @param info the XMapInfo to be altered.
    */
   public static void zoomBack(XMapInfo info, TableLens lens) {
      // A null info makes this a no-op.
      if(info == null) {
         return;
      }

      MapResolverHelper helper = new MapResolverHelper(info);
      helper.zoomBack(lens);
   }
   
   /**
    * Returns the XMapInfo associated with this helper.
    */
   public XMapInfo getInfo() {
      return info;
   }

   // mappings of layer to table
   private HashMap layerTables = new HashMap();
   // mappings of layer to feature code hashmap
   private HashMap featureCodes;
   // the map info
   private XMapInfo info;
}
