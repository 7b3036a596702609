/*
 * Rewrites one template's DOM tree, in place, into the layout of the next schema version.
 * processElement dispatches on tag name to a handler for each of six tag names, then walks
 * descendants with those tags; the shared processed set keeps any element from being handled
 * twice. Bean properties of type String[] become Value children, a query property on choice and
 * list elements becomes a binding attribute, and parameter sheets become a linked flow with start
 * and end nodes. Table spans and header rows become a freehand layout, and table format, highlight
 * and hyperlink maps gain indexes and cell or column paths. Chart label formats move to the chart
 * descriptor.
 */
package fendato.report.io.port;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Template file transformer used to derive from the SRT 6.5 schema into the
 * SRT 7.0 schema.
 */
public class Srt6_5Transformer extends TemplateTransformer {
   /**
    * Get the srt version which the transformer is for.
    */
   @Override
   protected String getVersion() {
      return "6.5";
   }
   
   /**
    * Take 6.0 templates too: the 5.1 transformer brings templates to 6.0, and no transformer
    * changes the layout between 6.0 and 6.5.
    */
   @Override
   protected boolean isVersion(String version) {
      return "6.0".equals(version) || super.isVersion(version);
   }

   /**
    * Get the srt version it will transform to.
    */
   @Override
   protected String getNextVersion() {
      return "7.0";
   }

   /**
    * Process an element.
    */
   @Override
   protected void processElement(Element node) throws Exception {
      // Each element is handled once. Without this guard, a tag nested under another handled tag
      // would be rewritten again on each pass of the descendant search below.
      if(processed.contains(node)) {
         return;
      }

      processed.add(node);

      // Dispatch ignores case here, but the descendant search below uses DOM getElementsByTagName,
      // which matches the names in handles exactly.
      if(node.getTagName().equalsIgnoreCase("BeanElement")) {
         processBean(node);
      }
      else if(node.getTagName().equalsIgnoreCase("ChoiceElement")) {
         processProperty(node);
      }
      else if(node.getTagName().equalsIgnoreCase("ListElement")) {
         processProperty(node);
      }
      else if(node.getTagName().equalsIgnoreCase("ParameterSheets")) {
         processParameterSheets(node);
      }
      else if(node.getTagName().equalsIgnoreCase("TableElement")) {
         processTable(node);
      }
      else if(node.getTagName().equalsIgnoreCase("ChartElement")) {
         processChart(node);
      }

      // getElementsByTagName returns all descendants, not just children, so deeply nested handled
      // elements are reached too; the processed set absorbs the many repeat visits this causes.
      for(int i = 0; i < handles.length; i++) {
         NodeList list = node.getElementsByTagName(handles[i]);

         for(int j = 0; j < list.getLength(); j++) {
            processElement((Element) list.item(j));
         }
      }
   }

   /**
    * Process a Bean Element.
    */
   private void processBean(Element bean) throws Exception {
      NodeList children = bean.getElementsByTagName("BeanProperty");
      int n = children.getLength();

      if(n <= 0) {
         return;
      }

      String[] params = new String[n];

      Document doc = bean.getOwnerDocument();

      for(int i = 0; i < n; i++) {
         Element param = (Element) children.item(i);
         String type = getAttribute(param, "Type");

         // Only String[] properties change. For a Value of "a,b,c", the attribute is removed and
         // three Value child elements are appended, holding "a", "b" and "c" as CDATA in that
         // order.
         if(type.equals("String[]")) {
            String value = getAttribute(param, "Value");
            String[] str = split(value, ',');
            int count = str.length;

            // If the split yields no parts, the Value attribute is left as it is.
            if(count > 0) {
               param.removeAttribute("Value");

               for(int j = 0; j < count; j++) {
                  Element store = doc.createElement("Value");
                  CDATASection section = doc.createCDATASection(str[j]);

                  store.appendChild(section);
                  param.appendChild(store);
               }
            }
         }
      }
   }

   /**
    * Process chart element.
    * Copy the label formats of the binding option to the chart descriptor.
    */
   private void processChart(Element chart) throws Exception {
      // Each step of the bindingAttr, bindingOption chain may be absent; a missing step leaves
      // both formats null, so nothing is copied.
      Element bindingAttr = getChildNodeByTagName(chart, "bindingAttr");
      Element bindingOption = bindingAttr != null ? 
         getChildNodeByTagName(bindingAttr, "bindingOption") : null;
      String labelFormat = bindingOption != null ?
         bindingOption.getAttribute("labelFormat") : null;
      String datasetLabelFormat = bindingOption != null ?
         bindingOption.getAttribute("datasetLabelFormat") : null;
      Element descriptor = getElementByTag(chart, "ChartDescriptor");

      // A non-empty labelFormat sets the x-axis format, with the format type fixed to
      // SimpleDateFMT.
      if(labelFormat != null && !"".equals(labelFormat)) {
         descriptor.setAttribute("XAxisFormatType", "SimpleDateFMT");
         descriptor.setAttribute("XAxisFormat", labelFormat);
      }

      // The dataset label prefers its own format. If that is empty or absent, it falls back to
      // labelFormat, so a chart with only labelFormat "yyyy" gets "yyyy" for both the x axis and
      // the dataset label.
      if(datasetLabelFormat != null && !"".equals(datasetLabelFormat)) {
         descriptor.setAttribute("DatasetLabelFormatType", "SimpleDateFMT");
         descriptor.setAttribute("DatasetLabelFormat", datasetLabelFormat);
      }
      else if (labelFormat != null && !"".equals(labelFormat)) {
         descriptor.setAttribute("DatasetLabelFormatType", "SimpleDateFMT");
         descriptor.setAttribute("DatasetLabelFormat", labelFormat);
      }
   }

   /**
    * Process an element with a query property, replacing the property with
    * a binding attribute.
    */
   private void processProperty(Element node) throws Exception {
      // All descendant property elements are scanned, not only direct children of the node.
      NodeList children = node.getElementsByTagName("property");
      int n = children.getLength();

      if(n <= 0) {
         return;
      }

      Element property = null;
      Element queryProperty = null;
      boolean found = false;
      String query = null;

      Document doc = node.getOwnerDocument();

      // The loop does not stop at a match, so if several properties are named query, the last one
      // supplies the query and is the one replaced.
      for(int i = 0; i < n; i++) {
         property = (Element) children.item(i);
         Element name = getChildNodeByTagName(property, "name");

         if(name != null) {
            String value = getValue(name);

            if(value != null && value.equals("query")) {
               Element queryName = getChildNodeByTagName(property, "value");
               query = getValue(queryName);
               queryProperty = property;
               found = true;
            }
         }
      }

      // The new bindingAttr holds four filter children in a fixed order: a source filter carrying
      // the query text with an empty prefix, then empty column selection, condition and group
      // filters.
      if(found) {
         Element bindingAttr = doc.createElement("bindingAttr");
         bindingAttr.setAttribute("class", "BindingAttr");
         bindingAttr.setAttribute("type", "3");

         Element source = doc.createElement("filter");
         source.setAttribute("class", "SourceAttr");
         source.setAttribute("type", "0");
         source.setAttribute("source", query);
         source.setAttribute("prefix", "");

         Element selection = doc.createElement("filter");
         selection.setAttribute("class", "ColumnSelectionAttr");

         Element condition = doc.createElement("filter");
         condition.setAttribute("class", "ConditionAttr");

         Element group = doc.createElement("filter");
         group.setAttribute("class", "GroupAttr");

         bindingAttr.appendChild(source);
         bindingAttr.appendChild(selection);
         bindingAttr.appendChild(condition);
         bindingAttr.appendChild(group);

         // The binding takes the exact place of the query property within that property's own
         // parent, so sibling order is kept.
         queryProperty.getParentNode().replaceChild(bindingAttr, queryProperty);
      }
   }

   /**
    * Process ParameterSheets element.
    * Set prompting to false.
    * Move ParameterSheets to parameterSheetFlow with parameterSheetLinks in it.
    * parameterSheetLinks has duplicated parameterSheetLink with sourceName,
    * targetName, conditionName and conditions.
    * Create parameterSheetInfos with duplicated parameterSheetInfo which has
    * name, position and size.
    */
   private void processParameterSheets(Element node) throws Exception {
      // All descendant ParameterSheet elements are collected. Their text values become the sheet
      // names, and their document order becomes the flow order.
      NodeList children = node.getElementsByTagName("ParameterSheet");
      int n = children.getLength();

      if(n <= 0) {
         return;
      }

      String[] names = new String[n];

      // The parent of ParameterSheets is taken to be an element; its Prompting attribute is forced
      // to false before the sheets are replaced.
      Node report = node.getParentNode();
      ((Element) report).setAttribute("Prompting", "false");

      Document doc = report.getOwnerDocument();
      Element parameterInfos = doc.createElement("parameterSheetInfos");
      Element parameterLinks = doc.createElement("parameterSheetLinks");
      Element parameterFlow = doc.createElement("parameterSheetFlow");

      for(int i = 0; i < n; i++) {
         Element parameter = (Element) children.item(i);
         names[i] = getValue(parameter);
      }

      CDATASection sourceName = null;
      CDATASection targetName = null;

      // The start node is a small box at (1,1), created before any sheet so that it comes first in
      // parameterSheetInfos.
      creatParameterInfo(doc, parameterInfos, START_POINT, "1", "1", false);

      for(int i = 0; i < n; i++) {
         // Sheet i sits diagonally at (1+120(i+1), 1+100(i+1)). With two sheets, they land at
         // (121,101) and (241,201).
         creatParameterInfo(doc, parameterInfos, names[i], "" + (1 + 120 * (i + 1)),
                            "" + (1 + 100 * (i + 1)), true);

         // Links form one chain: the first sheet is linked from the start point, and each later
         // sheet from the sheet before it. Fresh CDATA sections are made for every link because a
         // DOM node can have only one parent.
         if(i == 0) {
            sourceName = doc.createCDATASection(START_POINT);
         }
         else {
            sourceName = doc.createCDATASection(names[i - 1]);
         }

         targetName = doc.createCDATASection(names[i]);

         creatParameterLink(node, doc, parameterLinks, sourceName, targetName);
      }

      // One more link joins the last sheet to the end point, so n sheets give n+1 links. The n > 0
      // check above keeps names[n - 1] in range.
      sourceName = doc.createCDATASection(names[n - 1]);
      targetName = doc.createCDATASection(END_POINT);

      creatParameterLink(node, doc, parameterLinks, sourceName, targetName);

      // The end node continues the diagonal one step past the last sheet. With two sheets it sits
      // at (361,301).
      creatParameterInfo(doc, parameterInfos, END_POINT, 
                         "" + (1 + 120 * (n + 1)),
                         "" + (1 + 100 * (n + 1)), 
                         false);

      // Links are appended before infos. The flow then replaces the original ParameterSheets
      // element at the same position under the report.
      parameterFlow.appendChild(parameterLinks);
      parameterFlow.appendChild(parameterInfos);

      report.replaceChild(parameterFlow, node);
   }

   /**
    * Creat a parameterSheetInfo element.
    */
   private void creatParameterInfo(Document doc, Element parameterInfos, 
                                   String name, String posx, String posy,
                                   boolean isLarge) 
      throws Exception
   {
      Element parameterInfo = doc.createElement("parameterSheetInfo");
      Element parameterName = doc.createElement("name");
      CDATASection parameterNameValue = doc.createCDATASection(name);
      parameterName.appendChild(parameterNameValue);

      Element posElement = doc.createElement("position");
      posElement.setAttribute("x", posx);
      posElement.setAttribute("y", posy);

      Element sizeElement = doc.createElement("size");

      // Sheet boxes are 120 by 80, while the start and end boxes (isLarge false) are 80 by 60.
      if(isLarge) {
         sizeElement.setAttribute("width", "120");
         sizeElement.setAttribute("height", "80");
      }
      else {
         sizeElement.setAttribute("width", "80");
         sizeElement.setAttribute("height", "60");
      }

      parameterInfo.appendChild(parameterName);
      parameterInfo.appendChild(posElement);
      parameterInfo.appendChild(sizeElement);

      parameterInfos.appendChild(parameterInfo);
   }

   /**
    * Creat a parameterSheetLink element.
    */
   private void creatParameterLink(Element node, Document doc, 
                                   Element parameterLinks,
                                   CDATASection sourceName, 
                                   CDATASection targetName) 
      throws Exception
   {
      Element parameterLink = doc.createElement("parameterSheetLink");
      parameterLink.setAttribute("default", "true");

      Element source = doc.createElement("sourceName");
      // The caller's CDATA sections are moved into the new name elements, so each section must be
      // new and not already attached elsewhere.
      source.appendChild(sourceName);

      Element target = doc.createElement("targetName");
      target.appendChild(targetName);

      // Every link created here is a default link, with the condition name "default" and an empty
      // conditions element.
      Element condition = doc.createElement("conditionName");
      CDATASection cSection = doc.createCDATASection("default");
      condition.appendChild(cSection);
      Element conditions = doc.createElement("conditions");

      parameterLink.appendChild(source);
      parameterLink.appendChild(target);
      parameterLink.appendChild(condition);
      parameterLink.appendChild(conditions);

      parameterLinks.appendChild(parameterLink);
   }

   /**
    * Process table element.
    */
   private void processTable(Element node) throws Exception {
      // Spans are read from direct Span children. A table counts as bound when it has a direct
      // bindingAttr child, and that choice steers both span handling and processTableAttr.
      NodeList children = getChildNodesByTagName(node, "Span");
      Element headers = getChildNodeByTagName(node, "Headers");
      boolean binding = getChildNodeByTagName(node, "bindingAttr") != null;
      Map[] hmap = null;
      Rectangle[] spans = null;

      if(headers != null) {
         hmap = getHeaderMaps(headers);
      }

      if(children.getLength() > 0) {
         spans = new Rectangle[children.getLength()];

         for(int i = 0; i < spans.length; i++) {
            Element span = (Element) children.item(i);
            String row = getAttribute(span, "row");
            String col = getAttribute(span, "col");
            String width = getAttribute(span, "width");
            String height = getAttribute(span, "height");

            // The Rectangle maps col to x and row to y. A span missing any of its four attributes
            // stays null and is skipped by later loops; a non-numeric value makes parseInt throw.
            if(row != null && col != null && width != null && height != null) {
               spans[i] = new Rectangle(Integer.parseInt(col),
                  Integer.parseInt(row), Integer.parseInt(width),
                  Integer.parseInt(height));
            }
         }

         // For unbound tables, spans are written straight onto cells as a Span attribute of width
         // "x" height, for example "2x1", on the TD at row y and column x.
         if(!binding) {
            NodeList list3 = node.getElementsByTagName("TR");

            for(int i = 0; i < spans.length; i++) {
               // A span whose row or column lies beyond the existing TR or TD lists is ignored
               // rather than written.
               if(spans[i] != null && spans[i].y < list3.getLength()) {
                  NodeList list4 = getChildNodesByTagName(
                                      (Element) list3.item(spans[i].y), "TD");

                  if(spans[i].x < list4.getLength()) {
                     Element td = (Element) list4.item(spans[i].x);
                     td.setAttribute("Span", spans[i].width + "x" + spans[i].height);
                  }
               }
            }

            // Clearing spans means an unbound table gets a freehand layout only when header maps
            // exist.
            spans = null;
         }
      }

      // Header columns are the texts of the first TR anywhere under the table, minus columns the
      // binding marks invisible.
      Vector cols = getHeaderCols(node);
      removeInvisibleColumns(cols, node);

      // A freehand layout is added only when bound spans or multi-row header maps exist. It then
      // has one row per header map, or a single row when only spans exist.
      if(spans != null || hmap != null) {
         int rows = 1;

         if(hmap != null) {
            rows = hmap.length;
         }

         Vector bcols = getBindingCols(node);
         Element table = getChildNodeByTagName(node, "Table");
         int n = cols.size();
         Element freehandLayout = createElement("freehandLayout");
         node.appendChild(freehandLayout);
         Element bindingAttr = getChildNodeByTagName(node, "bindingAttr");
         // Summary-only mode needs a bindingOption with summaryOnly exactly "true"; that also
         // implies bindingAttr is non-null for the group filter lookup below.
         boolean sumonly = false;
         Vector scols = null;

         if(bindingAttr != null) {
            Element bindingOption = getChildNodeByTagName(bindingAttr, "bindingOption");

            if(bindingOption != null) {
               sumonly = "true".equals(getAttribute(bindingOption, "summaryOnly"));
            }
         }

         if(sumonly) {
            Element gFilter = getFilterByClass(bindingAttr,"GroupAttr", false);
            Vector grpcols = getGroupCols(gFilter);
            Vector aggcols = getAggColumns(gFilter);
            scols = new Vector();

            // In summary-only mode, the header keeps just the binding columns that are group or
            // aggregate columns, in binding column order.
            for(int i = 0; i < bcols.size(); i++) {
               Object col = bcols.get(i);

               if((grpcols != null && grpcols.contains(col)) ||
                  (aggcols != null && aggcols.contains(col))) {
                  scols.add(col);
               }
            }
         }

         // The columns count matches the header columns passed to createRegion below, so the
         // layout width and the region agree.
         freehandLayout.setAttribute("columns", sumonly ? (scols.size() + "") : (n + ""));
         freehandLayout.setAttribute("type", "2");

         Element layoutRegion = createElement("layoutRegion");
         freehandLayout.appendChild(layoutRegion);
         // The header region's data path is a row path of type 256 with level -1.
         layoutRegion.appendChild(createDatapath(true, 256));
         Element region = createRegion(rows, sumonly ? scols.size() : n, hmap, spans,
                                       sumonly ? scols : cols, "header");
         layoutRegion.appendChild(region);
      }

      Element bindingAttr = getChildNodeByTagName(node, "bindingAttr");

      // Only cube bindings are touched here. Each dimension reference in the first ColumnSelection
      // gets scope -2, and other reference classes are left unchanged.
      if(bindingAttr != null && bindingAttr.getAttribute("class")
            .equals("CubeBindingAttr")) {
         Element f1 = getFilterByClass(
            bindingAttr, "ColumnSelectionAttr", false);

         if(f1 != null) {
            NodeList list2 = getChildNodesByTagName(f1, "ColumnSelection");

            if(list2.getLength() > 0) {
               Element selection = (Element) list2.item(0);
               NodeList refs = getChildNodesByTagName(selection, "dataRef");

               for(int i = 0; i < refs.getLength(); i++) {
                  Element ref = (Element) refs.item(i);

                  if(ref.getAttribute("class").equalsIgnoreCase(
                        "fendato.report.internal.binding.DimensionRef")) {
                     ref.setAttribute("scope", "-2");
                  }
               }
            }
         }
      }

      Element tableDataAttr = getChildNodeByTagName(node, "tableDataAttr");

      if(tableDataAttr != null) {
         // Each row of tags names an attribute map and its entry tag, so format, highlight and
         // hyperlink maps are each processed once.
         for(int i = 0; i < tags.length; i++) {
            processTableAttr(node, tableDataAttr, binding, i);
         }
      }
   }

   /**
    * Remove the invisible columns.
    */
   private void removeInvisibleColumns(Vector cols, Element node) {
      // Only the first ColumnSelection of the ColumnSelectionAttr filter is read. With no binding,
      // filter or selection, cols stays unchanged.
      Element bindingAttr=getChildNodeByTagName(node, "bindingAttr");

      if(bindingAttr != null) {
         Element f1 = getFilterByClass(bindingAttr, "ColumnSelectionAttr", false);

         if(f1 != null) {
            NodeList list2 = getChildNodesByTagName(f1, "ColumnSelection");

            if(list2.getLength() > 0) {
               Element selection = (Element) list2.item(0);
               NodeList refs = getChildNodesByTagName(selection, "dataRef");

               for(int i = 0; i < refs.getLength(); i++) {
                  Element ref = (Element) refs.item(i);
                  String visible = ref.getAttribute("visible");
                  String classname = ref.getAttribute("class");
                  String attribute = ref.getAttribute("attribute");

                  // Formula fields are matched to header columns by their name, and other
                  // references by their attribute.
                  if(classname.equalsIgnoreCase(
                     "fendato.report.internal.binding.FormulaField")) {
                     attribute = ref.getAttribute("name");
                  }

                  // Vector.remove drops only the first matching column name, and only when visible
                  // is "false" in any case; an absent or other value keeps the column.
                  if(visible.equalsIgnoreCase("false")) {
                     cols.remove(attribute);
                  }
               }
            }
         }
      }
   }

   /**
    * Process table attribute.
    */
   private void processTableAttr(Element table, Element tableDataAttr, 
                                 boolean binding, int t) {
      // If the table data attribute has no map of this kind, there is nothing to rewrite.
      Element attrMap = getChildNodeByTagName(tableDataAttr,
                                              tags[t][0]);

      if(attrMap == null) {
         return;
      }

      NodeList list2  = getChildNodesByTagName(attrMap, tags[t][1]);

      if(!binding) {
         Element tableElem = getChildNodeByTagName(table, "Table");

         if(tableElem == null) {
            return;
         }

         // Rows and HeaderRow on the Table child give the total row count and the header row index
         // used to fan out the entries. Both must be numeric.
         int rows = Integer.parseInt(getAttribute(tableElem, "Rows"));
         int headerRow = Integer.parseInt(getAttribute(tableElem, "HeaderRow"));

         for(int j = 0; j < list2.getLength(); j++) {
            Element node2 = (Element) list2.item(j);
            Element dataPath = getChildNodeByTagName(node2, "tableDataPath");
            Element eLevel = getChildNodeByTagName(dataPath, "level");
            Element eCol = getChildNodeByTagName(dataPath, "col");
            Element eRow = getChildNodeByTagName(dataPath, "row");
            Element eType = getChildNodeByTagName(dataPath, "type");
            Element eDType = getChildNodeByTagName(dataPath, "dtype");
            Element ePath = getChildNodeByTagName(dataPath, "path");

            int level = Integer.parseInt(getValue(eLevel));
            boolean col = new Boolean(getValue(eCol)).booleanValue();
            boolean row = new Boolean(getValue(eRow)).booleanValue();
            int type = Integer.parseInt(getValue(eType));
            String dtype = getValue(eDType);

            // Row-only paths apply to whole rows.
            if(row && !col) {
               // A type 256 path gets indexed per header row. Each clone is taken before the
               // shared index is bumped, so with headerRow 3 the clones carry indexes 0 and 1, and
               // the original ends with 2. With headerRow 1 no clone is made.
               if(type == 256) {
                  Element index = createElement("index");
                  setValue(index, "0");
                  dataPath.appendChild(index);

                  for(int i = 1; i < headerRow; i++) {
                     String num = Integer.toString(i);
                     attrMap.appendChild((Element) node2.cloneNode(true));
                     replaceValue(index, num);
                  }
               }
               else {
                  // Other row paths are copied once for each row after the header. With rows 5 and
                  // headerRow 1, the clones get indexes 2, 3 and 4, and the original gets index 1.
                  for(int i = (headerRow + 1); i < rows; i++) {
                     Element node3 = (Element) node2.cloneNode(true);
                     attrMap.appendChild(node3);
                     setNodeValue(node3, i, null);
                  }

                  setNodeValue(node2, headerRow, null);
               }
            }
            else if(!row && col) {
               setNodeValue(node2, -1, table);
            }
            else if(!row && !col) {
               // Cell paths are cloned per data row, as for rows, but setNodeValue also rewrites
               // each clone's aPath to "Cell [row,c]" where the name resolves to a column.
               for(int i = (headerRow + 1); i < rows; i++) {
                  Element node3 = (Element) node2.cloneNode(true);
                  attrMap.appendChild(node3);
                  setNodeValue(node3, i, table);
               }

               // For group paths, a negative level becomes 0, and the original gets an extra index
               // 0. The clones were made earlier, so they lack it.
               if(type == 4096) {
                  if(level < 0) {
                     replaceValue(eLevel, "0");
                  }

                  Element newIndex = createElement("index");
                  setValue(newIndex, "0");
                  dataPath.appendChild(newIndex);
               }
               else if(type == 256) {
                  Element childNode = getChildNodeByTagName(ePath,"aPath");
                  String value = getValue(childNode);
                  // The aPath text is looked up among the TD texts of the first TR; the first
                  // equal cell gives the column.
                  NodeList list3= ((Element) (table.getElementsByTagName("TR")
                                              .item(0))).getElementsByTagName("TD");
                  String col1 = "-1";

                  for(int i = 0; i < list3.getLength(); i++) {
                     String celValue = getValue((Element) list3.item(i));

                     if(value.equals(celValue)) {
                        col1 = Integer.toString(i);
                        break;
                     }
                  }

                  // When no header cell matches, the column is cut from the path text by dropping
                  // its first eight characters and its last one, so "Column [3]" yields "3".
                  if(col1.equals("-1")) {
                     int startIdx = 8;
                     int endIdx = value.length() - 1;
                     col1 = value.substring(startIdx, endIdx);
                  }

                  // Each clone is taken before the path is rewritten, so with headerRow 3 the
                  // appended clones hold "Cell [0,c]" and "Cell [1,c]", and the original ends with
                  // "Cell [2,c]". The first clone is discarded.
                  for(int i = 0; i < headerRow; i++) {
                     Element elem = (Element) node2.cloneNode(true);

                     if(i != 0) {
                        attrMap.appendChild(elem);
                     }

                     String rowStr = Integer.toString(i);

                     Node cDATANode = childNode.getChildNodes().item(0);
                     childNode.replaceChild(childNode.getOwnerDocument().createCDATASection("Cell [" + rowStr + "," + col1 + "]"), cDATANode);
                  }
               }

               // The original entry always ends with an index and resolved paths for the header
               // row, whatever its type.
               setNodeValue(node2, headerRow, table);
            }
         }
      }
      else {
         // For bound tables, the header row count comes from HeaderRow descendants, and defaults
         // to 1 when there is no Headers child.
         Element headers = getChildNodeByTagName(table, "Headers");
         NodeList headerRows = headers != null ?
            headers.getElementsByTagName("HeaderRow") : null;
         int hrows = headerRows != null ? headerRows.getLength() : 1;

         for(int j = 0; j < list2.getLength(); j++) {
            Element node2 = (Element) list2.item(j);
            Element dataPath = getChildNodeByTagName(node2, "tableDataPath");
            Element eLevel = getChildNodeByTagName(dataPath, "level");
            Element eCol = getChildNodeByTagName(dataPath, "col");
            Element eRow = getChildNodeByTagName(dataPath, "row");
            Element eType = getChildNodeByTagName(dataPath, "type");
            Element eDType = getChildNodeByTagName(dataPath, "dtype");
            Element ePath = getChildNodeByTagName(dataPath, "path");

            int level = Integer.parseInt(getValue(eLevel));
            boolean col = new Boolean(getValue(eCol)).booleanValue();
            boolean row= new Boolean(getValue(eRow)).booleanValue();
            int type = Integer.parseInt(getValue(eType));
            String dtype = getValue(eDType);

            // A cell path on a multi-row header is split in two. The original gets aPath "@0", and
            // the appended clone, taken while the path held "@1", keeps "@1". Only two entries
            // result, even with more than two header rows.
            if(!row && !col && type == 256) {   // cell datapath
               if(hrows > 1) {  // multiple header rows
                  Element eAPath = createElement("aPath");
                  addCDATAValue(eAPath, "@1");
                  ePath.appendChild(eAPath);

                  Element node3 = (Element) node2.cloneNode(true);
                  Element eAPath2 = createElement("aPath");
                  addCDATAValue(eAPath2, "@0");
                  ePath.replaceChild(eAPath2, eAPath);

                  attrMap.appendChild(node3);
               }
            }
            else if(!col && type == 4096) {    // group
               if(level < 0) {
                  Element attr = getChildNodeByTagName(table, "bindingAttr");
                  NodeList list5 = attr.getElementsByTagName("groups");

                  if(list5 != null && list5.getLength() > 0) {
                     Element groups = (Element) list5.item(0);
                     NodeList group = groups.getElementsByTagName("dataRef");
                     NodeList dimension = groups.getElementsByTagName("group");
                     // A negative level is replaced by the number of dataRef elements under the
                     // first groups element, minus the number of group elements, minus one. Three
                     // refs and one group give level 1.
                     int diff = (group != null && dimension != null) ?
                        group.getLength() - dimension.getLength() - 1 : 0;
                     replaceValue(eLevel, String.valueOf(diff));
                  }
               }

               Element index = createElement("index");
               setValue(index, "0");
               dataPath.appendChild(index);
            }
         }
      }
   }

   /**
    * Used to get the header maps. If there is only one HeaderRow and no
    * column header defines a header, null is returned.
    */
   private Map[] getHeaderMaps(Element headers) {
      // One Hashtable per direct HeaderRow child, mapping a ColumnHeader's header attribute to its
      // text, with missing text stored as "".
      NodeList list1 = getChildNodesByTagName(headers, "HeaderRow");
      Hashtable[] hmap = new Hashtable[list1.getLength()];
      boolean multi = hmap.length > 1;

      for(int i = 0; i < list1.getLength(); i++) {
         NodeList list2 = getChildNodesByTagName((Element) list1.item(i),
                                                 "ColumnHeader");
         hmap[i] = new Hashtable();

         for(int j = 0; j < list2.getLength(); j++) {
            Element col = (Element) list2.item(j);
            String columnStr = getAttribute(col, "header");
            String valueStr = getValue(col);
            valueStr = (valueStr == null) ? "" : valueStr;

            // A single header row still counts as multi once any ColumnHeader has a non-null
            // header attribute, so the maps are returned.
            if(columnStr != null) {
               hmap[i].put(columnStr, valueStr);
               multi = true;
            }
         }
      }

      return multi ? hmap : null;
   }

   /**
    * Used to get table header columns.
    */
   private Vector getHeaderCols(Element table) {
      NodeList list = table.getElementsByTagName("TR");
      Vector cols = new Vector();

      if(list.getLength() > 0) {
         // Only direct TD children of the first TR descendant are read, in document order.
         NodeList list2 = getChildNodesByTagName((Element) list.item(0), "TD");

         for(int i = 0; i < list2.getLength(); i++) {
            cols.add(getValue((Element) list2.item(i)));
         }
      }

      return cols;
   }

   /**
    * Create dataPath Element.
    * @param row row scope
    * @param type scope value
    */
   private Element createDatapath(boolean row, int type) {
      return createDatapath(row, type, -1);
   }

   /**
    * Create a dataPath element.
    * @param row row scope
    * @param type scope value
    * @param level group level
    */
   private Element createDatapath(boolean row, int type, int level) {
      // The data path holds level, col, row, type and dtype values in that order, with col always
      // false and dtype always "string", followed by an empty path element.
      Element dataPath = createElement("tableDataPath");
      Element eLevel = createElement("level");
      Element eColumn = createElement("col");
      Element eRow = createElement("row");
      Element eType = createElement("type");
      Element eDType = createElement("dtype");

      setValue(eLevel, String.valueOf(level));
      setValue(eColumn, "false");
      setValue(eRow, String.valueOf(row));
      setValue(eType, String.valueOf(type));
      setValue(eDType, "string");

      dataPath.appendChild(eLevel);
      dataPath.appendChild(eColumn);
      dataPath.appendChild(eRow);
      dataPath.appendChild(eType);
      dataPath.appendChild(eDType);
      dataPath.appendChild(createElement("path"));

      return dataPath;
   }

   /**
    * Create a single row Region element.
    */
   private Element createRegion(int columns, Vector cols, String regioninx) {
      // Trailer and summary regions pass no header maps, so every cell takes its column name
      // directly.
      return createRegion(1, columns, null, null, cols, regioninx);
   }

   /**
    * Create a Region element.
    * @param rows number of rows.
    * @param columns number of columns.
    * @param hmap list of hashtables as the header maps.
    * @param spans array of rectangle which represent the cellSpans.
    * @param cols the column list which indicates the mapping from
    * column in HeaderRow to column in table.
    * @param regionStr indicates the usage of region, eg. header,
    * trailer.
    */
   private Element createRegion(int rows, int columns, Map[] hmap,
                                Rectangle[] spans, Vector cols,
                                String regionStr) {
      Element region = createElement("region");
      Rectangle span = null;
      boolean col = false;
      String val = null;
      region.setAttribute("rows", rows + "");

      for(int i = 0; i < rows; i++) {
         Element RowHeight = createElement("rowHeight");
         RowHeight.setAttribute("row", i + "");
         RowHeight.setAttribute("height", "-1");
         region.appendChild(RowHeight);

         for(int j = 0; j < columns; j++) {
            // Header maps are looked up by column name, so hmap must have at least rows entries
            // and cols at least columns entries.
            val = (hmap != null && "header".equals(regionStr)) ?
               (String) hmap[i].get(cols.get(j)) : (String) cols.get(j);
            span = null;

            for(int k = 0; spans != null && k < spans.length; k++) {
               if(spans[k] != null && spans[k].x == j && spans[k].y == i) {
                  span = spans[k];
                  break;
               }
            }

            Element cell = createElement("cell");
            cell.setAttribute("row", i + "");
            cell.setAttribute("column", j + "");

            // A row-0 cell with no header entry falls back to its column name. The last row of a
            // multi-row header gets an empty value instead, and middle rows keep null.
            if(val == null && i == 0) {
               val = (String) cols.get(j);
            }
            else if(val == null && rows > 1 && i == rows - 1) {
               val = "";
            }
            else {
               // Any non-null value also reaches this branch. The flag is never reset, so once any
               // cell sets it, no later row gets a rowBinding either.
               col = true;
            }

            if(val != null) {
               Element binding = createElement("cellBinding");

               // A value equal to the column name is written as type 2; header text and the empty
               // filler are written as type 1.
               if(val.equals(cols.get(j))) {
                  binding.setAttribute("type", "2");
               }
               else {
                  binding.setAttribute("type", "1");
               }

               Element value = createElement("value");
               addCDATAValue(value, val);
               binding.appendChild(value);
               cell.appendChild(binding);
            }

            if(span != null) {
               Element spanEl = createElement("span");
               spanEl.setAttribute("width", span.width + "");
               spanEl.setAttribute("height", span.height + "");
               cell.appendChild(spanEl);
            }

            // Cells with neither a value nor a span are left out, so middle header rows can be
            // sparse.
            if(span != null || val != null) {
               region.appendChild(cell);
            }
         }

         // With hmap [{A:"Name"},{}] and cols [A,B], row 0 sets the flag at its first cell, so
         // neither row gets a rowBinding. Only rows before the first flagged cell get one.
         if("header".equals(regionStr) && !col) {
            Element rowBinding = createElement("rowBinding");
            rowBinding.setAttribute("row", i + "");
            rowBinding.setAttribute("binding", i + "");
            region.appendChild(rowBinding);
         }
      }

      return region;
   }

   /**
    * Process GroupAttr.
    * Create a trailer region for the aggregate and first group columns.
    * Create one summary region for all columns if only summaries are shown,
    * otherwise a summary region for each group level.
    */
   private void processGroupAttr(Element freehandLayout, Element groupFilter, Vector bcols, boolean sumonly) {
      // Group and aggregate columns are read from the group filter; both lookups return null when
      // their container is absent or empty.
      Vector gcols = getGroupCols(groupFilter);
      Vector acols = getAggColumns(groupFilter);

      if(acols != null || gcols != null) {
         Element layoutRegion = createElement("layoutRegion");
         freehandLayout.appendChild(layoutRegion);
         layoutRegion.appendChild(createDatapath(true, 1024));
         // The trailer lists all aggregate columns followed by the first group column. It becomes
         // a single-row region of type 1024 whose cell columns are remapped to binding positions.
         Vector layColumns = (Vector) acols.clone();

         if(gcols.size() > 0) {
            layColumns.add(gcols.get(0));
         }

         Element region = createRegion(layColumns.size(), layColumns, "trailer");
         modifySummaryRegion(region, bcols);
         layoutRegion.appendChild(region);
      }

      // Summary-only mode makes one type 4096 region spanning every binding column.
      if(sumonly) {
         Element sLayoutRegion = createElement("layoutRegion");
         freehandLayout.appendChild(sLayoutRegion);
         sLayoutRegion.appendChild(createDatapath(true, 4096));
         Element sRegion = createRegion(bcols.size(), bcols, "summary");
         modifySummaryRegion(sRegion, bcols);
         sLayoutRegion.appendChild(sRegion);
      }
      else if(acols != null && gcols != null) {
         // Otherwise each group level i gets its own summary region at level i, holding that group
         // column followed by all aggregate columns.
         for(int i = 0; i < gcols.size(); i++) {
            Element sLayoutRegion = createElement("layoutRegion");
            freehandLayout.appendChild(sLayoutRegion);
            sLayoutRegion.appendChild(createDatapath(true, 4096, i));
            Vector scols = new Vector();
            scols.add(gcols.get(i));

            for(int j = 0; j < acols.size(); j++) {
               scols.add(acols.get(j));
            }

            Element sRegion = createRegion(scols.size(), scols, "summary");
            modifySummaryRegion(sRegion, bcols);
            sLayoutRegion.appendChild(sRegion);
         }
      }
   }

   /**
    * Get columns of BindingCols.
    */
   private Vector getBindingCols(Element table) {
      Vector bcols = new Vector();
      // The direct Table child's first direct TR supplies the binding column names, in TD order.
      Element jtable = getChildNodeByTagName(table, "Table");
      Element tr = getChildNodeByTagName(jtable, "TR");
      NodeList list2 = getChildNodesByTagName(tr, "TD");

      for(int i = 0; i < list2.getLength(); i++) {
         bcols.add(getValue((Element) list2.item(i)));
      }

      return bcols;
   }

   /**
    * Get columns of GroupCols.
    */
   private Vector getGroupCols(Element groupFilter){
      Element groups = getChildNodeByTagName(groupFilter, "groups");

      if(groups==null || !groups.hasChildNodes()) {
         return null;
      }

      Vector gcols = new Vector();
      NodeList groupsList = getChildNodesByTagName(groups, "group");

      for(int i = 0; i < groupsList.getLength(); i++) {
         Element groupElement = (Element) groupsList.item(i);
         String isSummarize = getAttribute(groupElement, "summarize");

         // Groups not marked summarize="true" add no columns.
         if(!"true".equals(isSummarize)) {
            continue;
         }

         Element dataRefSet = getChildNodeByTagName(groupElement, "dataRef");
         NodeList dataRefList = getChildNodesByTagName(dataRefSet, "dataRef");

         for(int j = 0; j < dataRefList.getLength(); j++) {
            Element dataRef = (Element) dataRefList.item(j);
            String visible = getAttribute(dataRef, "visible");

            if(!"true".equals(visible)) {
               continue;
            }

            String refClass = getAttribute(dataRef, "class");

            // Among visible nested references, formula fields add their name and base fields their
            // attribute; other classes add nothing.
            if("fendato.report.internal.binding.FormulaField"
               .equals(refClass))
            {
               gcols.add(getAttribute(dataRef, "name"));
            }

            if("fendato.report.internal.binding.BaseField".equals(refClass))
            {
               gcols.add(getAttribute(dataRef, "attribute"));
            }
         }
      }

      return gcols;
   }

   /**
    * Get columns of AggregateCols.
    */
   private Vector getAggColumns(Element groupFilter) {
      Element aggregates = getChildNodeByTagName(groupFilter, "aggregates");

      if(aggregates == null || !aggregates.hasChildNodes()) {
         return null;
      }

      Vector acols = new Vector();
      NodeList dataRefList = getChildNodesByTagName(aggregates, "dataRef");

      for(int j = 0; j < dataRefList.getLength(); j++) {
         Element dataRef = (Element) dataRefList.item(j);
         // Each aggregate dataRef wraps an inner dataRef. Only visible inner references count, and
         // each adds its attribute.
         Element columnRef = getChildNodeByTagName(dataRef, "dataRef");
         String visible = getAttribute(columnRef, "visible");

         if(!"true".equals(visible)) {
            continue;
         }

         acols.add(getAttribute(columnRef, "attribute"));
      }

      return acols;
   }

   /**
    * Used to modify column for summary or trailer.
    */
   private void modifySummaryRegion(Element region, Vector bcols) {
      NodeList list6 = getChildNodesByTagName(region, "cell");

      for(int j = 0; j < list6.getLength(); j++) {
         Element cell = (Element) list6.item(j);
         Element value = getChildNodeByTagName(getChildNodeByTagName(
                                                cell, "cellBinding"), "value");
         String valueStr = getValue(value);

         // A cell whose value names a binding column is moved to that column's position. For
         // example, "Total" at index 2 of bcols sets column to 2, and unmatched cells keep their
         // position.
         if(bcols.contains(valueStr)) {
            cell.setAttribute("column", String.valueOf(bcols.indexOf(valueStr)));
         }
      }
   }

   /**
    * Creat a table format group.
    * @param map template map
    * @param index row
    * @param columns columns
    */
   private Element createTableFormat(Element map,int index,Vector columns) {
      // The template map is cloned deeply, so the original stays untouched. Row paths get an
      // index, column paths a "Column [c]" path, and anything else a "Cell [r,c]" path.
      Element node2 = (Element) map.cloneNode(true);

      if(isRow(node2)) {
         insertIndexToDatapath(node2, index);
      }
      else if(isCol(node2)) {
         replaceDatapath(node2, -1, columns, "column");
      }
      else {
         replaceDatapath(node2, index, columns, "cell");
      }

      return node2;
   }

   /**
    * Creat a highlight group.
    * @param map template map
    * @param index row
    * @param columns columns
    */
   private Element createHighlight(Element map, int index, Vector columns) {
      Element node2 = (Element) map.cloneNode(true);

      // Highlights have no column case; any path that is not a row path becomes a cell path.
      if(isRow(node2)) {
         insertIndexToDatapath(node2, index);
      }
      else {
         replaceDatapath(node2, index, columns, "cell");
      }

      return node2;
   }

   /**
    * Creat a hyperlink group.
    * @param map template map
    * @param index row
    * @param columns columns
    */
   private Element createHyperlink(Element map, int index, Vector columns) {
      Element node2 = (Element) map.cloneNode(true);

      // Hyperlinks have no row case; any path that is not a column path becomes a cell path.
      if(isCol(node2)) {
         replaceDatapath(node2, -1, columns, "column");
      }
      else {
         replaceDatapath(node2, index, columns, "cell");
      }

      return node2;
   }

   /**
    * Check whether the data path is row oriented.
    */
   boolean isRow(Element maplet) {
      Element eDataPath = getChildNodeByTagName(maplet, "tableDataPath");
      Element eRow = getChildNodeByTagName(eDataPath, "row");

      // The text is parsed with Boolean, so only "true", in any case, counts as a row path.
      return new Boolean(getValue(eRow)).booleanValue();
   }

   /**
    * Check whether the data path is column oriented.
    */
   boolean isCol(Element maplet) {
      Element eDataPath = getChildNodeByTagName(maplet, "tableDataPath");
      Element eCol = getChildNodeByTagName(eDataPath, "col");

      return new Boolean(getValue(eCol)).booleanValue();
   }

   /**
    * Insert a index tag with value.
    */
   private void insertIndexToDatapath(Element node, int row) {
      // The index is appended after the existing path children of tableDataPath.
      Element dataPath = getChildNodeByTagName(node, "tableDataPath");
      Element index = createElement("index");
      setValue(index, String.valueOf(row));
      dataPath.appendChild(index);
   }

   /**
    * Replace value of a tag.
    */
   private void replaceDatapath(Element node2, int row, Vector columns,
                                String option) {
      Element eAPath = getChildNodeByTagName(
                          getChildNodeByTagName(
                            getChildNodeByTagName(node2, "tableDataPath"),
                          "path"), "aPath");
      String valueStr = getValue(eAPath);
      int newRow = row;
      // The column is the position of the old aPath text in columns, or -1 when it is not found.
      // The old text is cleared before the new CDATA is added.
      int newColumn = columns.indexOf(valueStr);
      replaceValue(eAPath, "");

      // With aPath "Total", columns [Name, Total] and row 3, the path becomes "Cell [3,1]".
      if("cell".equals(option)) {
         addCDATAValue(eAPath, "Cell [" + newRow + "," + newColumn + "]");
      }
      else if("column".equals(option)) {
         addCDATAValue(eAPath, "Column [" + newColumn + "]");
      }
   }

   /**
    * Set index and path.
    */
   private void setNodeValue(Element node2, int row, Element table) {
      Element dataPath = getChildNodeByTagName(node2, "tableDataPath");
      Element index = createElement("index");
      dataPath.appendChild(index);

      // Without a table, only the index is set, to the given row, and paths stay as they are.
      if(table == null) {
         setValue(index, String.valueOf(row));
      }
      else {
         // With a table, the index is 0, and the row lives in each aPath instead. Paths that
         // resolve to no column are left unchanged.
         setValue(index, "0");
         Element tablePath = getChildNodeByTagName(dataPath, "path");
         NodeList list3 = getChildNodesByTagName(tablePath, "aPath");

         for(int i = 0; i < list3.getLength(); i++) {
            Node node3 = list3.item(i);
            String valueStr = (getValue(node3) == null) ? "" : getValue(node3);

            if(getCol(table, valueStr) >= 0) {
               String col = String.valueOf(getCol(table, valueStr));
               // A negative row writes "Column [c]"; otherwise it writes "Cell [row,c]".
               replaceValue(node3, (row < 0) ? "Column [" + col + "]" :
                            ("Cell [" + String.valueOf(row) + "," + col + "]"));
            }
         }
      }
   }

   /**
    * This method fetches the column of a specified cell.
    */
   private int getCol(Element table, String name) {
      // The number between the first '[' and the following ']' is read, so "Col [12]" gives 12.
      if(name.indexOf("Col [") >= 0) {
         int start = name.indexOf("[") + 1;

         return Integer.parseInt(name.substring(start, name.indexOf("]", start)));
      }

      // Otherwise the name is searched in the TD texts of the first HeaderRow direct TR children
      // of the Table child, row by row. The first match returns its TD position, and no match
      // gives -1.
      Element tableElement = getChildNodeByTagName(table, "Table");
      int headerRowCount = Integer.parseInt(getAttribute(tableElement, "HeaderRow"));
      boolean col = false;
      NodeList list2 = getChildNodesByTagName(tableElement, "TR");

      for(int i = 0; i < headerRowCount; i++) {
         NodeList list3 = getChildNodesByTagName((Element) list2.item(i), "TD");

         for(int j = 0; j < list3.getLength(); j++) {
            if(name.equals(getValue(list3.item(j)))) {
               col = true;

               return j;
            }
         }
      }

      if(!col) {
         return -1;
      }

      return -1;
   }

   /**
    * Tag names that processElement both dispatches on and searches for among descendants.
    */
   private static final String[] handles = {"BeanElement", "ChoiceElement",
      "ListElement", "ParameterSheets", "TableElement", "ChartElement"};
   /**
    * Each pair gives the map tag under tableDataAttr and the entry tag inside it; processTable
    * runs processTableAttr once per pair.
    */
   private static final String[][] tags = {
      {"tableFormatAttr", "aTableFormat"},
      {"tableHighlightAttr", "aHighlightGroup"},
      {"tableHyperlinkAttr", "aHyperlink"}
   };
   /**
    * The start and end names are used both in the parameterSheetInfo names and in the link source
    * and target names, so the flow's links and boxes refer to the same nodes.
    */
   private static final String START_POINT = "PARAMETER_SHEET_START_POINT";
   private static final String END_POINT = "PARAMETER_SHEET_END_POINT";

   /**
    * Holds every element already handled by this transformer instance.
    */
   private Set processed = new HashSet();
}
