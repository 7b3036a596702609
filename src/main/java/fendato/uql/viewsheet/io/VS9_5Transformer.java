/*
 * Upgrades a viewsheet DOM from 9.5 to 10.0 by removing drill-box links that point at charts. The
 * base class passes each top-level element to processElement, which walks every nested
 * "assemblies" element once and uses the processed set to skip repeats. For each assembly it takes
 * the innermost assemblyInfo and records its name and class attribute in classmap. When that info
 * is a drill box whose target names a chart already recorded, it blanks the target and cuts the
 * drill box info down to its class attribute.
 */
package fendato.uql.viewsheet.io;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VS9_5Transformer, transforms a viewsheet from version 9.5 to 10.0.
 */
public class VS9_5Transformer extends ViewsheetTransformer {
   /**
    * Get the current version.
    */
   protected String getVersion() {
      return "9.5";
   }

   /**
    * Get the next version.
    */
   protected String getNextVersion() {
      return "10.0";
   }

   /**
    * Process a new element.
    */
   protected void processElement(Element elem) throws Exception {
      // getElementsByTagName returns all descendants, so one nested element can be reached from
      // several ancestors; the set makes sure each is handled once.
      if(processed.contains(elem)) {
         return;
      }

      processed.add(elem);

      // The tag test here ignores case, while the descendant search below matches "assemblies"
      // exactly.
      if(elem.getTagName().equalsIgnoreCase("assemblies")) {
         processAssembly(elem);
      }

      for(int i = 0; i < handles.length; i++) {
         NodeList list = elem.getElementsByTagName(handles[i]);

         for(int j = 0; j < list.getLength(); j++) {
            processElement((Element)list.item(j));
         }
      }
   }

   private void processAssembly(Element elem) throws Exception {
      NodeList list = getChildNodesByTagName(elem, "oneAssembly");

      for(int i = 0; i < list.getLength(); i++) {
         Element obj = (Element) list.item(i);
         Element assembly = getChildNodeByTagName(obj, "assembly");

         if(assembly != null) {
            Element assemblyInfo = getChildNodeByTagName(assembly, "assemblyInfo");
            // Prefers an assemblyInfo nested inside assemblyInfo and falls back to the outer one;
            // if neither exists, setTargetAttribute returns at once.
            Element info = assemblyInfo == null ? null :
               getChildNodeByTagName(assemblyInfo, "assemblyInfo");
            setTargetAttribute(info != null ? info : assemblyInfo);
         }
      }
   }

   private void setTargetAttribute(Element elem) {
      if(elem == null) {
         return;
      }

      String className = getAttribute(elem, "class");
      Element nameTag = getChildNodeByTagName(elem, "name");

      if(nameTag != null) {
         String name = getValue(nameTag);
         // Entries are added in document order, so when a drill box is checked, only assemblies
         // listed before it are in classmap.
         classmap.put(name, className);

         // indexOf > 0 needs the marker after the first character, so a class value that starts
         // with the marker gives 0 and does not match; the chart test below works the same way.
         if(className.indexOf(DRILLBOX) > 0) {
            String target = getAttribute(elem, "target");

            // a drill box targeting a chart loses its target and drill box info
            if(findChartTarget(target)) {
               elem.setAttribute("target", "");
               Element drillBoxInfo = getChildNodeByTagName(elem, "drillBoxInfo");

               if(drillBoxInfo != null) {
                  String drillBoxClass = getAttribute(drillBoxInfo, "class");
                  elem.removeChild(drillBoxInfo);
                  // The replacement keeps only the class attribute, so every child and other
                  // attribute of the old drill box info is dropped.
                  drillBoxInfo = createElement("drillBoxInfo");
                  drillBoxInfo.setAttribute("class", drillBoxClass);
                  elem.appendChild(drillBoxInfo);
               }
            }
         }
      }
   }

   private boolean findChartTarget(String target) {
      if(isBlank(target)) {
         return false;
      }

      String className = (String) classmap.get(target);

      if(className != null) {
         if(className.indexOf(CHART) > 0) {
            return true;
         }
      }

      return false;
   }

   private static final String[] handles = {"assemblies"};
   private static final String CHART = "ChartVSAssemblyInfo";
   private static final String DRILLBOX = "DrillBoxVSAssemblyInfo";
   private Set processed = new HashSet();
   private Map classmap = new HashMap();
}
