package fendato.report.internal.olap;

import fendato.report.TableDataPath;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.MeasureRef;
import fendato.uql.ConditionList;
import fendato.util.Catalog;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OlapBindingState, represents the current state of the OlapBinding.
 */
public class OlapBindingState implements XMLSerializable {
   /**
    * Constructs a new OlapBindingState.
    */
   public OlapBindingState() {

      // Holds the selections and flags of an OLAP binding: header dimensions, measures, filters,
      // per-measure settings keyed by measure name, formats keyed by data path, and the tree.
      // Mutators are protected, and the state is saved and restored as XML through writeXML and
      // parseXML. Every collection starts empty, while dimsname, formula and currentCube start
      // null and both grand totals start suppressed.
      this.availableMeasures = new ArrayList();
      this.availableCubes = new ArrayList();

      this.columnHeaders = new ArrayList();
      this.rowHeaders = new ArrayList();
      this.measures = new ArrayList();
      this.filters = new ArrayList();
      this.showGroupTotalDimensions = new ArrayList();

      measureConditions = new HashMap();
      percentTotalMeasures = new HashMap();
      eightyTwentyMeasures = new HashMap();
      formats = new HashMap();
      tree = null;
      previewValid = false;
      // default percentage direction
      percentageDir = 1;
      userVariables = new HashMap();
   }

   /**
    * Gets the column headers.
    * @return an enumeration of the column header dimensions
    */
   public Enumeration getColumnHeaders() {
      // The enumeration walks the live list. Adding or removing headers while it is in use makes
      // the ArrayList iterator throw ConcurrentModificationException, and the other enumeration
      // getters behave the same way.
      return new IteratorEnumeration(columnHeaders.iterator());
   }

   /**
    * Adds a column header.
    */
   protected void addColumnHeader(DimensionRef item) {
      columnHeaders.add(item);
   }

   /**
    * Removes a column header.
    */
   protected void removeColumnHeader(DimensionRef item) {
      columnHeaders.remove(item);
   }

   /**
    * Gets the row headers.
    * @return an enumeration of the row header dimensions
    */
   public Enumeration getRowHeaders() {
      return new IteratorEnumeration(rowHeaders.iterator());
   }

   /**
    * Adds a row header.
    */
   protected void addRowHeader(DimensionRef item) {
      rowHeaders.add(item);
   }

   /**
    * Removes a row header.
    */
   protected void removeRowHeader(DimensionRef item) {
      rowHeaders.remove(item);
   }

   /**
    * Gets the measures in this binding.
    */
   public Enumeration getMeasures() {
      return new IteratorEnumeration(measures.iterator());
   }

   /**
    * Gets the number of measures in this binding.
    */
   public int getMeasureCount() {
      return measures.size();
   }

   /**
    * Adds a measure to the measure list.
    */
   protected void addMeasure(MeasureRef item) {
      measures.add(item);
   }

   /**
    * Removes a measure from the measure list.
    */
   protected void removeMeasure(MeasureRef item) {
      measures.remove(item);
   }

   /**
    * Removes all measures from the available list.
    */
   protected void removeAllAvailableMeasures() {
      availableMeasures.clear();
   }

   /**
    * Removes a measure from the available list.
    */
   protected void removeAvailableMeasure(MeasureRef item) {
      availableMeasures.remove(item);
   }

   /**
    * Gets the list of available measures.
    */
   public Enumeration getAvailableMeasures() {
      return new IteratorEnumeration(availableMeasures.iterator());
   }

   /**
    * Adds a measure to the available list.
    */
   protected void addAvailableMeasure(MeasureRef item) {
      availableMeasures.add(item);
   }

   /**
    * Removes all cubes from the available list.
    */
   protected void removeAllAvailableCubes() {
      availableCubes.clear();
   }

   /**
    * Removes a cube from the available list.
    */
   public void removeAvailableCube(String item) {
      availableCubes.remove(item);
   }

   /**
    * Gets the list of available cubes.
    */
   public Enumeration getAvailableCubes() {
      return new IteratorEnumeration(availableCubes.iterator());
   }

   /**
    * Adds a cube to the available list.
    */
   protected void addAvailableCube(String item) {
      availableCubes.add(item);
   }

   /**
    * Determines whether or not a dimension is chosen for this binding.
    */
   public boolean isDimensionSelected(DimensionRef dimension) {
      return isDimensionRowHeader(dimension) || isDimensionColumnHeader(dimension);
   }

   /**
    * Determines whether or not a dimension is selected as a row header.
    */
   public boolean isDimensionRowHeader(DimensionRef dimension) {
      return rowHeaders.contains(dimension);
   }

   /**
    * Determines whether or not a dimension is selected as a column header.
    */
   public boolean isDimensionColumnHeader(DimensionRef dimension) {
      return columnHeaders.contains(dimension);
   }

   /**
    * Determines whether or not a measure is in the measure list.
    */
   public boolean isMeasureSelected(MeasureRef item) {
      return measures.contains(item);
   }

   /**
    * Gets the conditions for a measure.
    */
   public ConditionList getMeasureConditions(MeasureRef item) {
      // Conditions are keyed by measure name, not by the ref, so two MeasureRef objects with the
      // same name share one condition list.
      return (ConditionList) measureConditions.get(item.getName());
   }

   /**
    * Sets the measure conditions.
    */
   protected void setMeasureConditions(MeasureRef item, ConditionList conditions) {
      // A null list removes the entry instead of storing null.
      if(conditions != null) {
         measureConditions.put(item.getName(), conditions);
      } else {
         measureConditions.remove(item.getName());
      }
   }

   /**
    * Gets the dimensions name list.
    * @return <tt>String[]</tt>
    */
   public String[] getDimensionsName() {
      return dimsname;
   }

   /**
    * Sets the dimensions name list.
    * @param dims dimensions name array.
    */
   public void setDimensionsName(String[] dims) {
      this.dimsname = dims;
   }

   /**
    * Gets the dimension filters.
    */
   public Enumeration getFilters() {
      return new IteratorEnumeration(filters.iterator());
   }

   /**
    * Adds a filter to this list.
    */
   protected void addFilter(DimensionFilter item) {
      filters.add(item);
   }

   /**
    * Removes a filter from this list.
    */
   protected void removeFilter(DimensionFilter item) {
      filters.remove(item);
   }

   /**
    * Determines if % of total is applied to a certain measure.
    */
   public boolean isPercentOfTotalApplied(MeasureRef item) {
      // Keyed by measure name like the condition map; the presence of the key decides, whatever
      // type is stored.
      return percentTotalMeasures.containsKey(item.getName());
   }

   /**
    * Gets the type of % of total for a measure.
    * @return -1 if not applied, otherwise the type.
    */
   public int getPercentOfTotal(MeasureRef item) {
      Integer val = (Integer) percentTotalMeasures.get(item.getName());

      // -1 marks a measure without % of total, and it is also returned for an entry that parseXML
      // stored with an empty or missing type attribute.
      if(val == null) {
         return -1;
      }

      return val.intValue();
   }

   /**
    * Sets % of total summary for a measure.
    */
   protected void setPercentOfTotalApplied(MeasureRef item, int type, boolean apply) {
      if(apply) {
         percentTotalMeasures.put(item.getName(), new Integer(type));
      } else {
         percentTotalMeasures.remove(item.getName());
      }
   }

   /**
    * Set the percentage direction to be either along the x-axis or the y-axis.
    */
   public void setPercentageDirection(int dir) {
      // Only 1 and 2 are accepted. Any other value is ignored, and the previous direction, 1 for a
      // new object, stays in place.
      if(dir == 1 || dir == 2) {
         this.percentageDir = dir;
      }
   }

   /**
    * Gets the direction that percentage of total is being computed.
    */
   public int getPercentageDirection() {
      return this.percentageDir;
   }

   /**
    * Determines if a certain datapath is formatted.
    */
   public boolean isDataPathFormatted(TableDataPath path) {
      // A mapping whose format is null counts as unformatted.
      return formats.get(path) != null;
   }

   /**
    * Gets a format for a certain data path.
    */
   public String getDataPathFormat(TableDataPath path) {
      return (String) formats.get(path);
   }

   /**
    * Sets the format for a certain datapath.
    */
   protected void setDataPathFormat(TableDataPath path, String format) {
      formats.put(path, format);
   }

   /**
    * Determines if 80/20 summary is applied to a certain measure.
    */
   public boolean isEightyTwentyApplied(MeasureRef item) {
      // parseXML puts stored types straight into the map, so a 0 can appear here; it counts as not
      // applied, the same as a missing key.
      return eightyTwentyMeasures.containsKey(item.getName()) &&
         ((Integer) eightyTwentyMeasures.get(item.getName())).intValue() != 0;
   }

   /**
    * Gets the type of 80/20 summary for a measure.
    * @return -1 if not applied, otherwise the type.
    */
   public int getEightyTwenty(MeasureRef item) {
      if(isEightyTwentyApplied(item)) {
         return ((Integer) eightyTwentyMeasures.get(item.getName())).intValue();
      }

      return -1;
   }

   /**
    * Sets 80/20 summary for a measure.
    */
   protected void setEightyTwenty(MeasureRef item, int type) {
      // Type 0 means off and removes the entry, so after calls through this method the map holds
      // only nonzero types.
      if(type == 0) {
         eightyTwentyMeasures.remove(item.getName());
      } else {
         eightyTwentyMeasures.put(item.getName(), new Integer(type));
      }
   }

   /**
    * Gets the OLAP tree.
    * @return the tree node or <code>null</code> if not set
    */
   public OlapTreeNode getTree() {
      return tree;
   }

   /**
    * Sets the OLAP tree.
    */
   protected void setTree(OlapTreeNode tree) {
      this.tree = tree;
   }

   /**
    * Gets the preview validation.
    */
   public boolean isPreviewValid() {
      return previewValid;
   }

   /**
    * Sets the preview validation.
    */
   protected void setPreviewValid(boolean valid) {
      previewValid = valid;
   }

   /**
    * Determines if the tree has changed.
    */
   public boolean isTreeChanged() {
      return treeChanged;
   }

   /**
    * Sets if the tree has changed and needs to be refreshed.
    */
   protected void setTreeChanged(boolean treeChanged) {
      this.treeChanged = treeChanged;
   }

   /**
    * Determines if the cube has been set.
    */
   public boolean isCubeSet() {
      return cubeSet;
   }

   /**
    * Sets if the cube has been set and needs to be refreshed.
    */
   protected void setCubeSet(boolean cubeSet) {
      this.cubeSet = cubeSet;
   }

   /**
    * Determines if the filters have changed and need to be refreshed.
    */
   public boolean isFiltersChanged() {
      return filtersChanged;
   }

   /**
    * Sets if the filters has changed and needs to be refreshed.
    */
   protected void setFiltersChanged(boolean filtersChanged) {
      this.filtersChanged = filtersChanged;
   }

   /**
    * Checks if the grand total for the rows is suppressed.
    */
   public boolean isSuppressRowGrandTotal() {
      return suppressRowGrandTotal;
   }

   /**
    * Sets whether the grand total for the rows is suppressed.
    */
   protected void setSuppressRowGrandTotal(boolean suppressRowGrandTotal) {
      this.suppressRowGrandTotal = suppressRowGrandTotal;
   }

   /**
    * Checks if the grand total for the columns is suppressed.
    */
   public boolean isSuppressColumnGrandTotal() {
      return suppressColGrandTotal;
   }

   /**
    * Sets whether the grand total for the columns is suppressed.
    */
   protected void setSuppressColumnGrandTotal(boolean suppressColumnGrandTotal) {
      this.suppressColGrandTotal = suppressColumnGrandTotal;
   }

   /**
    * Checks if the group total for the given dimension is shown.
    */
   public boolean isShowGroupTotal(DimensionRef dimension) {
      // Group totals are tracked by dimension name, while row and column headers are matched by
      // the refs themselves through contains.
      return showGroupTotalDimensions.contains(dimension.getName());
   }

   /**
    * Sets whether the group total for a dimension is shown.
    */
   protected void setShowGroupTotal(DimensionRef dimension, boolean showGroupTotal) {
      // The list is not a set. Showing the same dimension twice stores its name twice, and one
      // call with false removes only one copy.
      if(showGroupTotal) {
         showGroupTotalDimensions.add(dimension.getName());
      } else {
         showGroupTotalDimensions.remove(dimension.getName());
      }
   }

   /**
    * Gets the currently assigned summarization formula.
    */
   public String getSummarizationFormula() {
      return this.formula;
   }

   /**
    * Sets the currently assigned summarization formula.
    */
   protected void setSummarizationFormula(String formula) {
      this.formula = formula;
   }

   /**
    * Gets the user variables.
    */
   public HashMap getUserVariables() {
      // Returns the live map, so changes made by callers go straight into this state.
      return this.userVariables;
   }

   /**
    * Sets the user variables.
    */
   protected void setUserVariables(HashMap vars) {
      this.userVariables = vars;
   }

    /**
    * Adds a user variable.
    */
   protected void addUserVariable(String name, Object object) {
      // setUserVariables may have stored null, so the map is recreated before use.
      if(this.userVariables == null) {
         this.userVariables = new HashMap();
      }

      // Entries with a null name or value are dropped without notice. This also applies to
      // variable elements that parseXML reads without a name or value attribute.
      if(name != null && object != null) {
         this.userVariables.put(name, object);
      }
   }

  /**
    * Write this OlapBindingState to a PrintWriter as XML.
    *
    * @param writer a PrintWriter for writing the XML declaration to
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<OlapBindingState previewValid=\"");
      // Boolean attributes are printed as "true" or "false". parseXML treats only the exact text
      // "true" as true and a missing attribute as false.
      writer.print(isPreviewValid()); // default is false
      writer.print("\" treeChanged=\"");
      writer.print(isTreeChanged()); // default is false
      writer.print("\" filtersChanged=\"");
      writer.print(isFiltersChanged()); // default is false
      writer.print("\" cubeSet=\"");
      writer.print(isCubeSet()); // default is false
      // The cube attribute is written only when a current cube is set.
      if(currentCube != null) {
        writer.print("\" cube=\"");
        writer.print(currentCube);
      }
      writer.println("\">");

      writer.println("<ColumnHeaders>");

      Enumeration headers = getColumnHeaders();

      while(headers.hasMoreElements()) {
         DimensionRef header = (DimensionRef) headers.nextElement();
         header.writeXML(writer);
      }

      writer.println("</ColumnHeaders>");
      writer.println("<RowHeaders>");

      headers = getRowHeaders();

      while(headers.hasMoreElements()) {
         DimensionRef header = (DimensionRef) headers.nextElement();
         header.writeXML(writer);
      }

      writer.println("</RowHeaders>");
      writer.println("<Measures>");

      Enumeration measures = getMeasures();

      while(measures.hasMoreElements()) {
         MeasureRef measure = (MeasureRef) measures.nextElement();
         measure.writeXML(writer);
      }

      writer.println("</Measures>");
      writer.println("<AvailableMeasures>");

      measures = getAvailableMeasures();

      while(measures.hasMoreElements()) {
         MeasureRef measure = (MeasureRef) measures.nextElement();
         measure.writeXML(writer);
      }

      writer.println("</AvailableMeasures>");
      writer.println("<AvailableCubes>");

      Enumeration cubes = getAvailableCubes();

      while(cubes.hasMoreElements()) {
         String cube = (String) cubes.nextElement();
         // Each available cube must contain " - ", and the parts before and after it are localized
         // separately. For "Sales - Q1", idx is 5, strs is "Sales", and substring(7) gives " Q1",
         // which trim turns into "Q1". Without the separator idx is -1, and substring(0, -1)
         // throws StringIndexOutOfBoundsException.
         int idx = cube.indexOf(" - ");
         String strs = cube.substring(0, idx).trim();
         String strb = cube.substring(idx + 2).trim();
         Catalog cat = Catalog.getCatalog(null, Catalog.REPORT);
         String label = cat.getString(strs) + " - " + cat.getString(strb);
         // The localized text is used only for the label. The raw cube string goes into the CDATA
         // section, and parseXML reads that text back with Tool.getValue, so the stored cube names
         // do not depend on the locale.
         writer.print("<Cube label=\"" + label + "\">"); 
         writer.print("<![CDATA[" + cube + "]]>"); 
         writer.print("</Cube>"); 
      }

      writer.println("</AvailableCubes>");
      writer.println("<DimensionFilters>");

      Enumeration filters = getFilters();

      while(filters.hasMoreElements()) {
         DimensionFilter filter = (DimensionFilter) filters.nextElement();
         filter.writeXML(writer);
      }

      writer.println("</DimensionFilters>");
      writer.println("<MeasureConditions>");

      // Writes one MeasureCondition element per entry, with the measure name as an attribute.
      // parseXML reads each list from a child element named "conditions".
      Iterator keys = measureConditions.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String) keys.next();
         ConditionList condition = (ConditionList) measureConditions.get(key);
         writer.println("<MeasureCondition measure=\"" + key + "\">");
         condition.writeXML(writer);
         writer.println("</MeasureCondition>");
      }

      writer.println("</MeasureConditions>");

      // write % of measures
      keys = percentTotalMeasures.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String) keys.next();
         writer.println("<PercentTotalMeasure name=\"" + key + "\" type=\"" +
                        percentTotalMeasures.get(key) + "\" />");
      }

      // write 80/20 measures
      keys = eightyTwentyMeasures.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String) keys.next();
         writer.println("<EightyTwentyMeasure name=\"" + key + "\" type=\"" +
                        eightyTwentyMeasures.get(key) + "\" />");
      }

      Iterator pathFormats = formats.keySet().iterator();

      while(pathFormats.hasNext()) {
         TableDataPath path = (TableDataPath) pathFormats.next();
         writer.println("<DataPathFormat format=\"" + formats.get(path) + "\">");
         path.writeXML(writer);
         writer.println("</DataPathFormat>");
      }

      // The OlapTree element is always written, even when no tree is set.
      writer.println("<OlapTree>");

      if(tree != null) {
         tree.writeXML(writer);
      }

      writer.println("</OlapTree>");

      writer.print("<MeasureSummarization suppressRowGrandTotal=\"");
      writer.print(isSuppressRowGrandTotal());
      writer.print("\" suppressColGrandTotal=\"");
      writer.print(isSuppressColumnGrandTotal());
      // write formula for summary result
      writer.println("\">");

      if(getSummarizationFormula() != null) {
         writer.println("<formula><![CDATA[" + getSummarizationFormula() + "]]></formula>");
      }

      writer.println("</MeasureSummarization>");
      writer.println("<DimensionSummarization>");

      Iterator dimensions = showGroupTotalDimensions.iterator();

      while(dimensions.hasNext()) {
         writer.println("<ShowGroupTotalDimension name=\"" + dimensions.next() + "\" />");
      }

      writer.println("</DimensionSummarization>");
      // write Variables
      writer.println("<Variables>");

      keys = getUserVariables().keySet().iterator();

      while(keys.hasNext()) {
         String key = (String) keys.next();
         writer.println("<variable name=\"" + Tool.escape(key) + "\" value=\"" +
                        Tool.escape(String.valueOf(userVariables.get(key))) + "\"/>");
      }

      writer.println("</Variables>");
      // write Options
      writer.println("<Options percentageDirection=\"" + this.percentageDir + "\" />");

      // write dims name set
      String[] dimsname = getDimensionsName();

      if(dimsname != null) {
         // Every name is followed by ";", so {"A", "B"} is written as "A;B;". parseXML splits this
         // text on ";" again.
         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < dimsname.length; i++) {
            sb.append(dimsname[i] + ";");
         }

         writer.println("<dimsname><![CDATA[" + sb.toString() + "]]></dimsname>");
      }

      writer.println("</OlapBindingState>");
   }

   /**
    * Populate the classes content from an XML input.
    *
    * @param elem XML element
    */
   public void parseXML(Element elem)
      throws Exception
   {
      // Replace the headers, measures, filters and per-measure settings before they are filled
      // from the element.
      columnHeaders = new ArrayList();
      rowHeaders = new ArrayList();
      measures = new ArrayList();
      filters = new ArrayList();

      percentTotalMeasures = new HashMap();
      eightyTwentyMeasures = new HashMap();
      formats = new HashMap();

      tree = null;
      previewValid = false;

      String valid = Tool.getAttribute(elem, "previewValid");
      setPreviewValid(valid != null && valid.equals("true"));

      valid = Tool.getAttribute(elem, "treeChanged");
      setTreeChanged(valid != null && valid.equals("true"));

      valid = Tool.getAttribute(elem, "filtersChanged");
      setFiltersChanged(valid != null && valid.equals("true"));

      valid = Tool.getAttribute(elem, "cubeSet");
      setCubeSet(valid != null && valid.equals("true"));

      setCube(Tool.getAttribute(elem, "cube"));

      Element element = Tool.getChildNodeByTagName(elem, "ColumnHeaders");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "dataRef");

         // A missing section leaves its list empty, and the null check keeps the loop from running
         // on a missing node list.
         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            DimensionRef dim = new DimensionRef();
            dim.parseXML(elems);
            addColumnHeader(dim);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "RowHeaders");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "dataRef");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            DimensionRef dim = new DimensionRef();
            dim.parseXML(elems);
            addRowHeader(dim);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "Measures");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "dataRef");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            MeasureRef measure = new MeasureRef();
            measure.parseXML(elems);
            addMeasure(measure);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "AvailableMeasures");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "dataRef");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            MeasureRef measure = new MeasureRef();
            measure.parseXML(elems);
            addAvailableMeasure(measure);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "AvailableCubes");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "Cube");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            String cube = Tool.getValue(elems);
            addAvailableCube(cube);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "DimensionFilters");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "DimensionFilter");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            DimensionFilter filter = new DimensionFilter();
            filter.parseXML(elems);
            addFilter(filter);
         }
      }

      element = Tool.getChildNodeByTagName(elem, "MeasureConditions");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "MeasureCondition");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems = (Element) nodes.item(i);
            String key = Tool.getAttribute(elems, "measure");
            ConditionList condition = new ConditionList();
            condition.parseXML(Tool.getChildNodeByTagName(elems, "conditions"));
            measureConditions.put(key, condition);
         }
      }

      // These elements are read as direct children of elem, matching where writeXML prints them.
      // An empty type attribute stores null as the type.
      NodeList elems = Tool.getChildNodesByTagName(elem, "PercentTotalMeasure");

      for(int i = 0; elems != null && i < elems.getLength(); i++) {
         String type = Tool.getAttribute((Element) elems.item(i), "type");
         percentTotalMeasures.put(
            Tool.getAttribute((Element) elems.item(i), "name"),
            type == null || type.length() == 0 ? null : Integer.valueOf(type));
      }

      elems = Tool.getChildNodesByTagName(elem, "EightyTwentyMeasure");

      for(int i = 0; elems != null && i < elems.getLength(); i++) {
         String type = Tool.getAttribute((Element) elems.item(i), "type");
         eightyTwentyMeasures.put(
            Tool.getAttribute((Element) elems.item(i), "name"),
            type == null || type.length() == 0 ? null : Integer.valueOf(type));
      }

      elems = Tool.getChildNodesByTagName(elem, "DataPathFormat");

      // The format map is keyed by TableDataPath, so lookups depend on TableDataPath equality.
      // Each element carries one path in a tableDataPath child and the format in an attribute.
      for(int i = 0; elems != null && i < elems.getLength(); i++) {
         TableDataPath path = new TableDataPath();
         path.parseXML(Tool.getChildNodeByTagName((Element) elems.item(i), "tableDataPath"));
         formats.put(path, Tool.getAttribute((Element) elems.item(i), "format"));
      }

      elems = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(elem, "DimensionSummarization"),
                                          "ShowGroupTotalDimension");

      for(int i = 0; elems != null && i < elems.getLength(); i++) {
         showGroupTotalDimensions.add(Tool.getAttribute((Element) elems.item(i), "name"));
      }

      // get user variables
      element = Tool.getChildNodeByTagName(elem, "Variables");

      if(element != null) {
         NodeList nodes = Tool.getChildNodesByTagName(element, "variable");

         for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element elems1 = (Element) nodes.item(i);
            addUserVariable(Tool.getAttribute(elems1, "name"),
                            Tool.getAttribute(elems1, "value"));
         }
      }

      Element tree = Tool.getChildNodeByTagName(elem, "OlapTree");

      if(tree != null) {
         // writeXML always emits OlapTree, so the presence of that element here does not mean a
         // tree was set when it was written.
         Element root = Tool.getChildNodeByTagName(tree, "OlapTreeNode");

         if(root != null) {
            OlapTreeNode top = new OlapTreeNode();
            top.parseXML(root);
            setTree(top);
         }
      }

      Element sumation = Tool.getChildNodeByTagName(elem, "MeasureSummarization");

      // If MeasureSummarization is missing, both suppress flags keep their current values, which
      // are true for a new object. If it is present, a missing attribute turns the flag off.
      if(sumation != null) {
         String flag = Tool.getAttribute(sumation, "suppressRowGrandTotal");
         setSuppressRowGrandTotal(flag != null && flag.equals("true"));

         flag = Tool.getAttribute(sumation, "suppressColGrandTotal");
         setSuppressColumnGrandTotal(flag != null && flag.equals("true"));

         Element formulaNode = Tool.getChildNodeByTagName(sumation, "formula");
         String expres = formulaNode == null ? null : Tool.getValue(formulaNode);

         if(expres != null) {
            setSummarizationFormula(expres);
         }
      }

      // get Options
      Element opts = Tool.getChildNodeByTagName(elem, "Options");

      if(opts != null && Tool.getAttribute(opts, "percentageDirection") != null) {
         // A value that is not an integer throws NumberFormatException out of parseXML. An integer
         // other than 1 or 2 is dropped by setPercentageDirection.
         setPercentageDirection(new Integer(Tool.getAttribute(opts, "percentageDirection")));
      }

      // get dimensions name set
      Element dimsname = Tool.getChildNodeByTagName(elem, "dimsname");

      if(dimsname != null) {
         String sinfos = Tool.getValue(dimsname, true);
         setDimensionsName(Tool.split(sinfos, ";"));
      }
   }

  /**
    * Sets the current cube.
    * @param cube the specified cube.
    */
   public void setCube(String cube) {
      this.currentCube = cube;
   }

  /**
    * @return the name of current cube.
    */
   public String getCube() {
      return currentCube;
   }

   private String currentCube;

   private ArrayList columnHeaders;
   private ArrayList rowHeaders;
   private ArrayList measures;
   private ArrayList filters;

   private boolean suppressRowGrandTotal = true;
   private boolean suppressColGrandTotal = true;
   private ArrayList showGroupTotalDimensions;
   private ArrayList availableMeasures;
   private ArrayList availableCubes;

   private HashMap measureConditions;
   private boolean treeChanged = false;
   private boolean filtersChanged = false;
   private boolean cubeSet = false;
   private HashMap percentTotalMeasures;
   private HashMap eightyTwentyMeasures;
   private HashMap formats;
   private OlapTreeNode tree;
   private boolean previewValid;
   private String formula;
   private int percentageDir;
   private HashMap userVariables; // variables list
   private String[] dimsname;
}
