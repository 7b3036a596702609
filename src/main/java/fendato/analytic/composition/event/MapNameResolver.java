/*
 * Caches one resolver per string id in a static map and uses it to match geography columns of a
 * map cube's data table to map features. A cached resolver is reused while its cube equals the
 * requested one, refreshing only its resolutions; otherwise a new one replaces it. Construction
 * wires a MapResolverHelper to a minimal XMapInfo backed by this resolver, loads the table per
 * geography level, then resolves names. The gcolumns map drives which layers getLayers reports and
 * which columns each helper table is built from.
 */
package fendato.analytic.composition.event;

import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SummaryFilter;
import fendato.report.internal.Util;
import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapResolverHelper;
import fendato.report.map.internal.FeatureLayerComparator;
import fendato.report.map.internal.LayerComparator;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XMapInfo;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.VSMapCube;
import fendato.util.Tool;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * NameResolver can help translate the selection table to set of geographical
 * name or parameter.
 */
public class MapNameResolver extends FeatureNameResolver {
   /**
    * Get the map name resolver.
    */
   public static MapNameResolver getResolver(String id, VSMapCube cube, TableLens table) {
      // The table argument is only used when a new resolver is built; on reuse with an equal cube
      // (compared with Tool.equals) the existing tables are kept and only updateResolution runs.
      MapNameResolver resolver = (MapNameResolver) resolvers.get(id);

      if(resolver == null || !Tool.equals(cube, resolver.getCube())) {
         resolvers.remove(id);
         resolver = new MapNameResolver(cube, table);
         resolvers.put(id, resolver);
      }
      else {
         resolver.updateResolution(cube);
      }

      return resolver;
   }

   /**
    * Remove a resolver.
    */
   public static MapNameResolver removeResolver(String id) {
      // Returns the removed resolver, or null when nothing was cached under id.
      return (MapNameResolver) resolvers.remove(id);
   }

   /**
    * Private constructor.
    */
   private MapNameResolver(VSMapCube cube, TableLens table) {
      super();

      this.cube = cube;
      // The anonymous XMapInfo passes on only this resolver's geography columns, parameters,
      // layers and the resolver itself; visibility and parameterization are always false, view and
      // zoom values are fixed at null or 0, and its setters do nothing.
      this.helper = new MapResolverHelper(new XMapInfo() {
            public boolean isLayerVisible(MapLayer layer) {
               return false;
            }

            public void setViewPosition(Point2D viewPosition) {
            }

            public Point2D getViewPosition() {
               return null;
            }

            public DataRef getGeographyColumn(MapLayer layer) {
               // Reads gcolumns live, so columns that loadData adds after this object is created
               // are visible to the helper.
               return (DataRef) gcolumns.get(layer);
            }

            public Enumeration getGeographyParameters() {
               return MapNameResolver.this.getGeographyParameters();
            }

            public Enumeration getLayers() {
               return MapNameResolver.this.getLayers();
            }

            public FeatureNameResolver getResolver() {
               return MapNameResolver.this;
            }

            public double getZoomLevel() {
               return 0;
            }

            public void setZoomLevel(double zoomLevel) {
            }

            public boolean isParameterized(MapLayer layer) {
               return false;
            }

            public void setToolType(int toolType) {
            }

            public Rectangle2D getViewRectangle() {
               return null;
            }

            @Override
            public DataRef getAggregateColumn() {
               return null;
            }

            @Override
            public String getAggregateFormula() {
               return null;
            }

            @Override
            public int getGeographyParameterCount() {
               return 0;
            }
            
            @Override
            public Map getGeographyParameterMap() {
               return null;
            }

            @Override
            public void setLayerVisible(MapLayer layer, boolean visible) {
            }

            @Override
            public double getNormalizedZoomLevel() {
               return 0;
            }

            @Override
            public void setNormalizedZoomLevel(double zoom) {
           }
         });

      // loadData must run before resolveNames, because resolveNames walks the layers and helper
      // tables that loadData fills in.
      loadData(cube, table);
     
      resolveNames();
   }

   /**
    * Update which columns are resolved to which features.
    */
   private void updateResolution(VSMapCube cube) {
      // The first pass registers, for each map key of the cube, the key's attributes and the
      // feature the cube maps it to; the second pass drops cached data values whose key the cube
      // no longer maps.
      MapLayerManager mgr = MapLayerManager.getManager();
      String[] mapKeys = cube.getMapKeys();

      for(int i = 0; i < mapKeys.length; i++) {
         String key = mapKeys[i];
         HashMap attrs = MapResolverHelper.getAttributes(key);
         MapLayer layer = cube.getLayer(key);
         String data = cube.getMapData(key);
         MapFeature feature = helper.getFeature(layer, data);
         // FEATURE_NAME is taken out of attrs so the name is passed separately and attrs holds
         // only the other attributes.
         String name = (String)attrs.remove("FEATURE_NAME");

         resolve(attrs, name, feature);
      }

      Enumeration layers = mgr.getLayers();

      while(layers.hasMoreElements()) {
         MapLayer layer = (MapLayer) layers.nextElement();
         // dataValues is keyed by the layer id boxed as Integer; layers with no entry are skipped.
         Map map = (Map) this.dataValues.get(new Integer(layer.getId()));

         if(map == null) {
            continue;
         }

         Iterator itr = map.entrySet().iterator();

         // drop values that are no longer in the cube
         while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Map kvalue = (Map) entry.getKey();
            String key = MapResolverHelper.getKey(kvalue, layer);

            if(cube.getMapData(key) == null) {
               // Removing through the iterator lets entries be dropped while the map is being
               // walked.
               itr.remove();
            }
         }
      }
   }

   /**
    * Get the layers that have data.
    */
   public Enumeration getLayers() {
      return Collections.enumeration(gcolumns.keySet());
   }
   
   /**
    * Get the parameterized layers.
    */
   public Enumeration getGeographyParameters() {
      return Collections.enumeration(gparams);
   }

   /**
    * Get the last layer in the geography element.
    */
   public MapLayer getLastLayer() {
      // Returns the first key in LayerComparator order; on an empty gcolumns the iterator throws
      // NoSuchElementException.
      return (MapLayer) gcolumns.keySet().iterator().next();
   }

   /**
    * Get the map cube.
    */
   private VSMapCube getCube() {
      return cube;
   }

   /**
    * Load all data in cube.
    */
   private void loadData(VSMapCube cube, TableLens table) {
      MapLayerManager mgr = MapLayerManager.getManager();

      // load geographic points
      updateResolution(cube);
      // Each layer id in the cube's parameter map is resolved to that layer's feature and added to
      // gparams, which keeps them ordered by FeatureLayerComparator.
      Map gparams = cube.getGeographyParameterMap();

      for(Integer lid : (Set<Integer>) gparams.keySet()) {
         MapFeature fs = mgr.getLayer(lid).getFeature((String) gparams.get(lid));
         this.gparams.add(fs);
      }

      Enumeration dims = cube.getDimensions();

      while(dims.hasMoreElements()) {
         VSDimension dim = (VSDimension) dims.nextElement();

         // Each level adds its layer and column to gcolumns and then rebuilds the index array from
         // all columns gathered so far, so a later level's table is grouped by the earlier
         // geography columns too; after two levels cols has length 2, in LayerComparator order.
         for(int i = 0; i < dim.getLevelCount(); i++) {
            VSDimensionMember level = (VSDimensionMember) dim.getLevelAt(i);
            int did = level.getMapLayerID();
            MapLayer layer = mgr.getLayer(did);
            DataRef gcol = level.getDataRef();
            gcolumns.put(layer, gcol);

            // put data to the table
            int[] cols = new int[gcolumns.size()];
            int idx = 0;

            for(DataRef ref : (Collection<DataRef>) gcolumns.values()) {
               int tidx = Util.findColumn(table, ref);

               if(tidx != -1) {
                  cols[idx] = tidx;
               }

               // idx advances for every ref, found or not, so positions in cols follow the order
               // of gcolumns values.
               idx++;
            }

            // The table is sorted on the geography columns and passed to SummaryFilter grouped on
            // those same columns with no summary columns or formulas; that result is the helper's
            // table for this layer.
            SortFilter sorted = new SortFilter(table, cols);
            TableLens summary = new SummaryFilter(sorted, cols, new int[0],
               new Formula[0], null, true);
            helper.addTable(layer, summary);
         }
      }
   }

   /**
    * Resolve the geography names from a map.
    */
   private void resolveNames() {
      // Walks layers in gcolumns order; for each data row below the header, a row with a feature
      // name and a code looks up the feature by that code, while rows with a name but no code are
      // counted.
      Enumeration itr = getLayers();

      while(itr.hasMoreElements()) {
         MapLayer layer = (MapLayer) itr.nextElement();
         TableLens ltable = helper.getTable(layer);
         int idx = 0;

         // The loop is bounded by moreRows(i) rather than a row count, so rows are fetched only as
         // far as they exist.
         for(int i = ltable.getHeaderRowCount(); ltable.moreRows(i); i++) {
            String fname = helper.getFeatureName(layer, i);

            if(fname != null) {
               String code = helper.getCode(layer, i);

               if(code == null) {
                  idx++;
               }
               else {
                  helper.getFeature(layer, code);
               }
            }
         }

         // stop once a layer has named rows without a code
         if(idx > 0) {
            // A layer whose named rows all carry codes lets the walk go on to the next layer; any
            // counted row ends it.
            break;
         }
      }
   }

   /**
    * Returns true if the layer has a geography column.
    */
   public boolean isGeographyColumn(MapLayer layer) {
      return gcolumns.containsKey(layer);
   }

   /**
    * Get the map resolver helper.
    */
   public MapResolverHelper getHelper() {
      return helper;
   }

   /**
    * Shared by every call to getResolver and removeResolver, keyed by the caller's id.
    */
   private static HashMap resolvers = new HashMap();

   /**
    * Ordered by LayerComparator, so getLayers, getLastLayer and the column order built in loadData
    * all follow that comparator.
    */
   private TreeMap gcolumns = new TreeMap(new LayerComparator());
   // parmeterized features
   private TreeSet gparams = new TreeSet(new FeatureLayerComparator());
   private MapResolverHelper helper;
   private VSMapCube cube;
}
