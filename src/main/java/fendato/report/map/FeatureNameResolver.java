package fendato.report.map;

import fendato.report.ReportLog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The FeatureNameResolver returns features' code by values of their
 * other attributes (Mainly the names of features).
 */
public class FeatureNameResolver implements XMLSerializable, Serializable, Cloneable {
   /**
    * Check if the feature value is resolved.
    */
   public boolean isResolved(MapFeature feature) {
      return isResolved(feature, true);
   }

   /**
    * Check if the feature value is resolved.
    * @param force if true, check both the resolved and automatically resolved
    */
   public boolean isResolved(MapFeature feature, boolean force) {
      // Scans values linearly; with force false, only the user mappings in dataValues are
      // consulted.
      boolean resolved = false;
      Integer layerId = new Integer(feature.getLayer().getId());
      Map featureNames = (Map) dataValues.get(layerId);

      if(featureNames != null) {
         resolved = featureNames.containsValue(feature.getCode());
      }

      // The automatic cache is consulted only when the user mappings have no match.
      if(!resolved && force) {// check resolvedDataValues
         featureNames = (Map) resolvedDataValues.get(layerId);

         if(featureNames != null) {
            resolved = featureNames.containsValue(feature.getCode());
         }
      }

      return resolved;
   }

   /**
    * Resolve the value of the feature. In order to boost the performance,
    * clients should check if the value is already resolved by using
    * isResolved() before calling this method.
    * @param result a map containing the names of the other features
    * determines the feature be selected, this is neccessary if the complete
    * names and codes of the features are unknow, which happens if the features
    * are supported.
    */
   public boolean resolve(Map result, String commonName, MapFeature feature) {
      // User mappings go into dataValues and fire a dataValue event; automatic ones go into
      // resolvedDataValues silently.
      if(resolve(result, commonName, feature, dataValues, true)) {
         // feature is resolved from user input, remove it from automatic
         // resolved features
         remove(feature, resolvedDataValues, false);

         return true;
      }

      return false;
   }

   // fire the property if needed
   private boolean resolve(Map result, String commonName, MapFeature feature,
                           Map dataValues, boolean fire)
   {
      // This writes FEATURE_NAME into the caller's map and then uses that map as a hash key, so
      // the caller must not change it later or the entry cannot be found.
      result.put("FEATURE_NAME", commonName);
      return resolve(new Integer(feature.getLayer().getId()), result,
                     feature.getCode(), dataValues, fire);
   }

   /**
    * Adds result -> code to the per-layer map of the given store, creating that layer map on first
    * use.
    */
   private boolean resolve(Integer layerId, Map result,
                           Object code, Map dataValues, boolean fire)
   {
      // A mapping is refused when the user mappings of this layer already map result to this
      // code; NO_MATCH never counts as a duplicate.
      if(isDuplicatedMapping(layerId, code, result)) {
         return false;
      }

      HashMap map = (HashMap) dataValues.get(layerId);

      if(map == null) {
         map = new HashMap();
         dataValues.put(layerId, map);
      }

      // put returns the code previously mapped to an equal key, or null when the key is new.
      Object oldFeatureName = map.put(result, code);

      if(fire) {
         // the map will be changed even if value is the same
         propSupport.firePropertyChange(
            "dataValue",
            null,
            map);
      }

      return true;
   }

   /**
    * Attempt to remove a duplicated feature names when the duplicated feature
    * names are found.
    * @param result the names of the other attributes. The keys in the
    * dataValues is a super set of these keys of the result. Or the result can
    * be empty if no other attributes are accepted.
    * @return true the highest common attributes are found.
    */
   public boolean removeDuplicatedMapping(MapFeature feature, Map result) {
      String code = feature.getCode();
      Integer layerId = new Integer(feature.getLayer().getId());

      if(code == NO_MATCH) {
         return false;
      }

      HashMap map = (HashMap) dataValues.get(layerId);

      if(map != null) {
         Map.Entry entry;
         Map matchedEntry;

         // Only the first entry carrying the same code under a different key is removed. The
         // result is true only when that entry had as many attributes as result.
         for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
            entry = (Map.Entry) iter.next();

            if(code.equals(entry.getValue())) {
               matchedEntry = (Map) entry.getKey();

               if(matchedEntry.equals(result)) {
                  continue; // same entry, ignore
               }

               // remove the duplicated element
               iter.remove();

               if(matchedEntry.size() == result.size()) {
                  matchedEntry.keySet().iterator();
                  return true;
               }

               return false;
            }
         }
      }

      return false;
   }

   /**
    * Check if there are duplicated features.
    * @param result the names of the other attributes. The keys in the
    * dataValues is a super set of these keys of the result. Or the result can
    * be empty if no other attributes are accepted.
    */
   public boolean isDuplicatedMapping(Integer layerId, Object code, Map result)
   {
      if(code == NO_MATCH) {
         return false;
      }

      HashMap map = (HashMap) dataValues.get(layerId);

      if(map != null) {
         return code.equals(map.get(result));
      }

      return false;
   }

   /**
    * This method should be called every time when an item is changed.
    */
   public void remove(MapFeature feature) {
      remove(feature, dataValues, true);
   }

   private void remove(MapFeature feature, Map dataValues, boolean fire) {
      remove(new Integer(feature.getLayer().getId()), feature.getCode(),
             dataValues, fire);
   }

   /**
    * Removes only the first entry whose value equals code. The event carries the removed key as
    * the old value and null as the new value, and it fires only when something was removed.
    */
   private void remove(Integer layerId, Object code, Map dataValues,
                       boolean fire)
   {
      HashMap map = (HashMap) dataValues.get(layerId);
      Object removed = null;

      if(map != null) {
         Map.Entry entry;

         for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
            entry = (Map.Entry) iter.next();

            if(code.equals(entry.getValue())) {
               removed = entry.getKey();
               iter.remove();
               break;
            }
         }
      }

      if(fire && removed != null) {
         propSupport.firePropertyChange("dataValue", removed, null);
      }
   }

   /**
    * Copy the entries of the map to this resolvers, the method does not
    * fire event.
    */
   public void addAll(MapLayer layer, Map map) {
      // The caller's map is copied, so later edits to it do not reach this resolver.
      HashMap hmap = new HashMap(map);
      dataValues.put(new Integer(layer.getId()), hmap);
      // The automatic cache of every layer is dropped, since its entries may now contradict the
      // new user mappings.
      resolvedDataValues.clear();
   }

   /**
    * Remove all the resolved values.
    */
   public void clear() {
      dataValues.clear();
      resolvedDataValues.clear();
   }

   /**
    * Remove the resolved values of a layer.
    */
   public void removeResolvedFeatures(MapLayer layer) {
      dataValues.remove(new Integer(layer.getId()));
      resolvedDataValues.remove(new Integer(layer.getId()));
   }

   /**
    * Get resolved feature codes of a layer. Don't modify this map directly.
    */
   public Map getResolvedFeatures(MapLayer layer) {
      // Returns a read-only view that reflects later changes to the layer, or an empty map when
      // the layer has no user mappings.
      Map hmap = (Map) dataValues.get(new Integer(layer.getId()));

      if(hmap == null) {
         return Collections.EMPTY_MAP;
      }

      return Collections.unmodifiableMap(hmap);
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    * @param otherAttrs a map containing the names of the other features
    * determines the feature be selected, this is neccessary if the complete
    * names and codes of the features are unknow, which happens if the features
    * are supported.
    * @return the code of the feature.
    */
   public synchronized String getFeatureCode(Map otherAttrs,
                                             String featureName,
                                             MapLayer layer)
   {
      String code = null;
      // The caller's map is copied before FEATURE_NAME is added, because this map becomes a hash
      // key and must not change afterwards.
      HashMap result = new HashMap(otherAttrs);
      result.put("FEATURE_NAME", featureName);
      Integer layerId = new Integer(layer.getId());
      Map featureNames = (Map) dataValues.get(layerId);

      if(featureNames != null) {
         code = (String) featureNames.get(result);
      }

      if(code == null) {
         featureNames = (Map) resolvedDataValues.get(layerId);

         if(featureNames != null) {
            Object resolved = featureNames.get(result);

            // A cached NO_MATCH means an earlier search for this exact key found zero or several
            // features, so null is returned without searching the layer again.
            if(resolved == NO_MATCH) {
               return null;
            }
            else if(resolved != null && resolved != NO_MATCH) {
               return (String) resolved;
            }
         }

         // special handling for US states, match abrv.
         if("US".equals(result.get("NATION_CODE")) &&
            "STATE_CODE".equals(layer.getCodeAttribute()) &&
            featureName != null && US_STATE_ABBRS.containsKey(featureName))
         {
            // Only the search name is replaced, while the cache key in result still holds the
            // abbreviation. For example, "CA" with NATION_CODE "US" on the STATE_CODE layer
            // searches for "California" but is cached under FEATURE_NAME "CA".
            String abbr = featureName;
            featureName = (String) US_STATE_ABBRS.get(abbr);
         }

         // match the specified feature names.
         Enumeration ee = layer.getFeature(otherAttrs, featureName);
         int c = 0;
         MapFeature feature = null;

         // The whole enumeration is drained so that a name matching more than one feature can be
         // told apart from a single match; only the first match is kept.
         while(ee.hasMoreElements()) { // count the enumeration
            c++;
            MapFeature f = (MapFeature) ee.nextElement();

            if(feature == null) {
               feature = f;
            }
         }

         // Only an unambiguous match is cached and returned, so an ambiguous name yields null.
         if(feature != null && c == 1) { // there is one match
            // put to the resolved map
            resolve(layerId, result, feature.getCode(), resolvedDataValues, false);

            code = feature.getCode();
         }
      }

      // Failed lookups are cached as NO_MATCH. isDuplicatedMapping ignores NO_MATCH, so this put
      // always succeeds.
      if(code == null) {
         // remember the failed lookup
         resolve(layerId, result, NO_MATCH, resolvedDataValues, false);
      }

      return code;
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    * @param otherFeatures a map containing the names of the other features
    * determines the feature be selected, this is neccessary if the complete
    * names and codes of the features are unknow, which happens if the features
    * are supported.
    * @return the code of the feature.
    */
   private String getFeatureCode(Map otherFeatures,
                                 String featureName,
                                 String layerName) {
      return getFeatureCode(otherFeatures, featureName,
                            MapLayerManager.getManager().getLayer(layerName));
   }

   /**
    * Get the code of the feature by the name of the continent.
    */
   public String getContinentCode(String featureName) {
      return getFeatureCode(Collections.EMPTY_MAP, featureName,
                            "CONTINENT_CODE");
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    */
   public String getNationCode(String continentName, String featureName) {
      Map result = new HashMap();
      result.put("CONTINENT_CODE", continentName);
      return getFeatureCode(result, featureName, "NATION_CODE");
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    */
   public String getStateCode(String continentName, String nationName,
                              String featureName)
   {
      Map result = new HashMap();
      result.put("CONTINENT_CODE", continentName);
      result.put("NATION_CODE", nationName);
      return getFeatureCode(result, featureName, "STATE_CODE");
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    */
   public String getCountyCode(String continentName, String nationName,
                               String stateName, String featureName)
   {
      Map result = new HashMap();
      result.put("CONTINENT_CODE", continentName);
      result.put("NATION_CODE", nationName);
      result.put("STATE_CODE", stateName);
      return getFeatureCode(result, featureName, "COUNTY_CODE");
   }

   /**
    * Get the code of the feature by other additional attributes and
    * the name of the feature.
    */
   public String getZip3Code(String continentName, String nationName,
                              String featureName)
   {
      Map result = new HashMap();
      result.put("CONTINENT_CODE", continentName);
      result.put("NATION_CODE", nationName);
      return getFeatureCode(result, featureName, "ZIP3_CODE");
   }

   /**
    * Add the feature listener.
    */
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      propSupport.addPropertyChangeListener(listener);
   }

   /**
    * Remove the feature listener. 
    */
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      propSupport.removePropertyChangeListener(listener);
   }

   /**
    * Clone.
    */
   @Override
   public Object clone() {
      FeatureNameResolver obj = null;

      try {
         obj = (FeatureNameResolver)super.clone();

         // Both stores are deep-cloned so that edits on the clone do not reach this resolver's
         // nested maps.
         obj.dataValues = Tool.deepCloneMap(dataValues);
         obj.resolvedDataValues = Tool.deepCloneMap(resolvedDataValues);
         // The clone gets its own listener list, so listeners of the original are not notified of
         // the clone's changes.
         obj.propSupport = new PropertyChangeSupport(obj);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // Returns null if cloning failed; the exception is only logged.
      return obj;
   }

   /**
    * Write the xml of this object.
    */
   public void writeXML(PrintWriter writer) {
      // Only user mappings are written, because the automatic cache is transient and is rebuilt by
      // lookups.
      writer.println("<featureNames>");

      for(Iterator iter = dataValues.keySet().iterator(); iter.hasNext(); ) {
         Integer layer = (Integer) iter.next();
         Map featureCodes = (Map) dataValues.get(layer);

         for(Iterator iter2 = featureCodes.keySet().iterator(); iter2.hasNext(); ) {
            Map attrValues = (Map) iter2.next();
            String code = (String) featureCodes.get(attrValues);
            writer.println("<featureName layer=\"" + layer + "\" " +
                           "feature=\"" + code + "\">");
            for(Iterator iter3 = attrValues.keySet().iterator(); iter3.hasNext(); ) {
               String attr = (String) iter3.next();
               String value = (String) attrValues.get(attr);
               // isNull lets parseXML restore a null attribute value as distinct from an empty
               // string.
               writer.print("<attribute name=\"" + attr + "\" " +
                            "isNull=\"" + (value == null) + "\"");
               if(value == null) {
                  writer.println("/>");
               }
               else {
                  writer.println("><![CDATA["+ value + "]]></attribute>");
               }
            }

            writer.println("</featureName>");
         }
      }

      writer.println("</featureNames>");
   }

   /**
    * Parse the xml node.
    */
   public void parseXML(Element tag) throws Exception {
      // Parsing replaces all existing content, including the automatic cache.
      clear();
      NodeList nodes = Tool.getChildNodesByTagName(tag, "featureName");
      Element elem, elem2;
      Integer layer;

      for(int i = 0; i < nodes.getLength(); i++) {
         elem = (Element) nodes.item(i);
         // A missing or non-numeric layer attribute makes Integer.valueOf throw, which ends the
         // parse.
         layer = Integer.valueOf(Tool.getAttribute(elem, "layer"));
         // Elements of the same layer share one map; a repeated attribute set overwrites the
         // earlier code.
         Map featureCodes = (Map) dataValues.get(layer);

         if(featureCodes == null) {
            featureCodes = new HashMap();
            dataValues.put(layer, featureCodes);
         }

         String feature = Tool.getAttribute(elem, "feature");
         Map featureNames = new HashMap();
         NodeList nodes2 = Tool.getChildNodesByTagName(elem, "attribute");

         for(int j = 0; j < nodes2.getLength(); j++) {
            elem2 = (Element) nodes2.item(j);
            String name = Tool.getAttribute(elem2, "name");
            boolean isNull = "true".equals(Tool.getAttribute(elem2, "isNull"));
            String value = null;

            if(!isNull) {
               value = Tool.getValue(elem2);
            }

            featureNames.put(name, value);
         }

         // The attribute map is the key and the feature code is the value, mirroring the
         // dataValues layout.
         featureCodes.put(featureNames, feature);
      }
   }

   // layer id -> map whose keys are maps of attribute names to values and
   // whose values are the feature codes
   protected Map dataValues = new HashMap();
   // temprary storage for resolved mappings
   private transient Map resolvedDataValues = new HashMap();
   // fire the event on a FeatureNameResolver if it is changed.
   private transient PropertyChangeSupport propSupport =
      new PropertyChangeSupport(this);

   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      resolvedDataValues = new HashMap();
      propSupport = new PropertyChangeSupport(this);
   }

   /**
    * Sentinel stored in the automatic cache to record a failed lookup; it is compared by identity
    * and is never equal to any code, so it can never be returned as a code.
    */
   private static final Object NO_MATCH = new Object() {};
   // state abbreviation -> state name
   private final static HashMap US_STATE_ABBRS = new HashMap();
   
   static {
      // Keys are upper-case two-letter abbreviations and the lookup is case-sensitive, so "ca" is
      // searched as given.
      US_STATE_ABBRS.put("AK", "Alaska");
      US_STATE_ABBRS.put("AL", "Alabama");
      US_STATE_ABBRS.put("AR", "Arkansas");
      US_STATE_ABBRS.put("AZ", "Arizona");
      US_STATE_ABBRS.put("CA", "California");
      US_STATE_ABBRS.put("CO", "Colorado");
      US_STATE_ABBRS.put("CT", "Connecticut");
      US_STATE_ABBRS.put("DE", "Delaware");
      US_STATE_ABBRS.put("FL", "Florida");
      US_STATE_ABBRS.put("GA", "Georgia");
      US_STATE_ABBRS.put("HI", "Hawaii");
      US_STATE_ABBRS.put("IA", "Iowa");
      US_STATE_ABBRS.put("ID", "Idaho");
      US_STATE_ABBRS.put("IL", "Illinois");
      US_STATE_ABBRS.put("IN", "Indiana");
      US_STATE_ABBRS.put("KS", "Kansas");
      US_STATE_ABBRS.put("KY", "Kentucky");
      US_STATE_ABBRS.put("LA", "Louisiana");
      US_STATE_ABBRS.put("MA", "Massachusetts");
      US_STATE_ABBRS.put("MD", "Maryland");
      US_STATE_ABBRS.put("ME", "Maine");
      US_STATE_ABBRS.put("MI", "Michigan");
      US_STATE_ABBRS.put("MN", "Minnesota");
      US_STATE_ABBRS.put("MO", "Missouri");
      US_STATE_ABBRS.put("MS", "Mississippi");
      US_STATE_ABBRS.put("MT", "Montana");
      US_STATE_ABBRS.put("NC", "North Carolina");
      US_STATE_ABBRS.put("ND", "North Dakota");
      US_STATE_ABBRS.put("NE", "Nebraska");
      US_STATE_ABBRS.put("NH", "New Hampshire");
      US_STATE_ABBRS.put("NJ", "New Jersey");
      US_STATE_ABBRS.put("NM", "New Mexico");
      US_STATE_ABBRS.put("NV", "Nevada");
      US_STATE_ABBRS.put("NY", "New York");
      US_STATE_ABBRS.put("OH", "Ohio");
      US_STATE_ABBRS.put("OK", "Oklahoma");
      US_STATE_ABBRS.put("OR", "Oregon");
      US_STATE_ABBRS.put("PA", "Pennsylvania");
      US_STATE_ABBRS.put("RI", "Rhode Island");
      US_STATE_ABBRS.put("SC", "South Carolina");
      US_STATE_ABBRS.put("SD", "South Dakota");
      US_STATE_ABBRS.put("TN", "Tennessee");
      US_STATE_ABBRS.put("TX", "Texas");
      US_STATE_ABBRS.put("UT", "Utah");
      US_STATE_ABBRS.put("VA", "Virginia");
      US_STATE_ABBRS.put("VT", "Vermont");
      US_STATE_ABBRS.put("WA", "Washington");
      US_STATE_ABBRS.put("WI", "Wisconsin");
      US_STATE_ABBRS.put("WV", "West Virginia");
      US_STATE_ABBRS.put("WY", "Wyoming");
   };
}
