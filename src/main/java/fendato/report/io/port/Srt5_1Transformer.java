/*
 * Rewrites a report template's DOM in place, as the version strings 5.1 and 6.0 returned here
 * suggest. processElement is the entry point. It fixes Hyperlink flags and records query names. It
 * turns each old "filters" block into a new "bindingAttr" element holding source, condition, group
 * or crosstab, column-selection and binding-option children, then deletes the old blocks. It also
 * gives FormElements a default binding and attaches column fields to highlight conditions. For
 * each filters block, the helpers share four collections that are reset per block (formula
 * columns, selected columns, group columns, sort orders), so the order of the steps inside
 * processFilterAttrHolder matters.
 */
package fendato.report.io.port;

import fendato.util.Tool;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclass of TemplateTransformer that supplies only the per-element rewrite; element creation,
 * attribute copying, lookups by tag or class and text extraction come from the inherited helpers.
 */
public class Srt5_1Transformer extends TemplateTransformer {
   /**
    * Get templage version.
    */
   protected String getVersion() {
      // This version and the one from getNextVersion are the only version values this class
      // declares.
      return "5.1";
   }

   /**
    * Get next templage version.
    */
   protected String getNextVersion() {
      return "6.0";
   }

   /**
    * Process element.
    */
   protected void processElement(Element elem) throws Exception {
      // getElementsByTagName returns descendants only, so a Hyperlink or filters element that is
      // elem itself is not matched here.
      NodeList hyperlinks = elem.getElementsByTagName("Hyperlink");

      for(int i = 0; i < hyperlinks.getLength(); i++) {
         processHyperlink((Element) hyperlinks.item(i));
      }

      // Names are collected across calls and never cleared here, so a query seen in an earlier
      // element lets later sources that name it be typed "4" in processSourceAttr.
      if(elem.getTagName().equals("query")) {
         localQueries.add(getAttribute(elem, "name"));
      }

      NodeList filters = elem.getElementsByTagName("filters");

      // The new element appended below is named "bindingAttr" and its children "filter", so the
      // live list of "filters" keeps its length during this loop.
      for(int i = 0; i < filters.getLength(); i++) {
         // Fresh collections per filters block keep formulas, selections, group columns and sort
         // orders from leaking into the next block.
         formulaCols = new Hashtable();
         selectedCols = new Vector();
         groupCols = new Vector();
         gcolsort = new Hashtable();

         Element element = createElement("bindingAttr");
         // Type "1" is the default; it becomes "3" below when the owning element is a table, chart
         // or section.
         element.setAttribute("type", "1");
         element.setAttribute("class", "BindingAttr");
         processFilterAttrHolder((Element) filters.item(i), element);

         Node parent = filters.item(i).getParentNode();
         parent.appendChild(element);

         // The check uses the parent's tag, so a filters block directly under TableElement,
         // ChartElement or SectionElement (matched case-insensitively) marks its binding as
         // groupable.
         if(isGroupableElement(((Element) parent).getTagName())) {
            element.setAttribute("type", "3");
         }
      }

      // The NodeList is live, so removing item 0 shrinks it; the loop ends when no filters element
      // is left under elem.
      while(filters.getLength() > 0) {
         Node node = filters.item(0);
         node.getParentNode().removeChild(node);
      }

      NodeList form = elem.getElementsByTagName("FormElement");

      for(int i = 0; i < form.getLength(); i++) {
         processFormElement((Element) form.item(i));
      }

      // Runs last so that the bindingAttr built above already exists when highlight conditions
      // look up their columns.
      processHighlight(elem);
   }

   private void processFormElement(Element formElem) throws Exception {

      // A FormElement without a bindingAttr is left untouched.
      Element bindingAttr = getElementByTag(formElem, "bindingAttr");

      if(bindingAttr == null) {
         return;
      }

      Element cAttr = null;

      // A null list only makes sure a ConditionAttr with an empty "conditions" container exists.
      appendConditionAttr(null, bindingAttr);
      cAttr = getFilterByClass(bindingAttr, "GroupAttr", true);
      bindingAttr.appendChild(cAttr);
      // The group part is marked unsorted and given empty aggregates and groups, so the form
      // binding has the same shape as a table binding without any grouping.
      cAttr.setAttribute("sorted", "false");
      cAttr.appendChild(createElement("aggregates"));
      cAttr.appendChild(createElement("groups"));
      cAttr = getFilterByClass(bindingAttr, "ColumnSelectionAttr", true);
      // Two ColumnSelection children are added, then an allRows marker; later lookups by tag take
      // the first ColumnSelection.
      cAttr.appendChild(createElement("ColumnSelection"));
      cAttr.appendChild(createElement("ColumnSelection"));
      cAttr.appendChild(createElement("allRows"));

      // The binding option is a TableOption with fixed flags: header shown, in place, and no group
      // columns, breaks, grand total, summary-only or hierarchy.
      Element table = createElement("bindingOption");
      bindingAttr.appendChild(table);
      table.setAttribute("class", "TableOption");
      table.setAttribute("showHeader", "true");
      table.setAttribute("showGroupCols", "false");
      table.setAttribute("inplace", "true");
      table.setAttribute("breakAfter", "false");
      table.setAttribute("grandTotal", "false");
      table.setAttribute("summaryOnly", "false");
      table.setAttribute("hierarchy", "false");
   }

   private void processHyperlink(Element elem) throws Exception {
      String str = elem.getAttribute("ReportLink");

      if(str != null) {
         // Only the exact value "true" maps to LinkType 0; any other value, including a missing
         // attribute (which DOM getAttribute reports as an empty string), gives LinkType 1.
         // ReportLink is then always removed.
         if(str.equals("true")) {
            elem.setAttribute("LinkType", "0");
         }
         else {
            elem.setAttribute("LinkType", "1");
         }
      }

      elem.removeAttribute("ReportLink");
   }

   /**
    * Walks every descendant "filter" under every descendant "filters" in document order and
    * returns the first one whose class attribute equals fName exactly, or null if none matches.
    */
   protected final Element findFilterByClass(Element element, String fName) {
      NodeList filters = element.getElementsByTagName("filters");

      for(int i = 0; i < filters.getLength(); i++) {
         Element filter = (Element) filters.item(i);
         NodeList list = filter.getElementsByTagName("filter");

         for(int j = 0; j < list.getLength(); j++) {
            filter = (Element) list.item(j);

            if(filter.getAttribute("class").equals(fName)) {
               return filter;
            }
         }
      }

      return null;
   }

   private void processFilterAttrHolder(Element element, Element eElem)
      throws Exception
   {
      // Fixed order: formulas first, so formulaCols is filled before source or column processing
      // builds fields from it; summaryattr before columns, so crosstab headers and sort orders
      // recorded there are seen when the column selection is built.
      String[] types = {"formulas", "source", "aggregate", "condition",
         "summaryattr", "columns"};

      for(int i = 0; i < types.length; i++) {
         Element elem = getFilterByClass(element, types[i], false);

         if(elem != null) {
            if(types[i].equals("source")) {
               processSourceAttr(elem, eElem);
            }
            else if(types[i].equals("aggregate")) {
               processAggregate(elem, eElem);
            }
            else if(types[i].equals("formulas")) {
               processFormula(elem, eElem);
            }
            else if(types[i].equals("condition")) {
               processConditionAttr(elem, eElem);
            }
            else if(types[i].equals("summaryattr")) {
               processSummaryAttr(elem, eElem);
            }
            else if(types[i].equals("columns")) {
               processColumnSelectionAttr(elem, eElem);
            }
         }
      }

      // Runs after all parts exist, so that group columns gathered by the table summary can be
      // moved to the front of the selection.
      processGroupColumns(eElem);
   }

   private void processSourceAttr(Element element, Element eElem)
      throws Exception {
      Element sourceAttr = createElement("filter");
      eElem.appendChild(sourceAttr);
      // The old attributes are copied first, so the class and the source, prefix and type values
      // set below take precedence over any copied ones.
      copyAttributes(element, sourceAttr);
      sourceAttr.setAttribute("class", "SourceAttr");

      String source = "";
      String prefix = "";
      String type = "";
      Element elem = getElementByTag(element, "source");

      if(elem != null) {
         source = elem.getAttribute("source");
         prefix = elem.getAttribute("prefix");
         type = elem.getAttribute("type");
      }

      // Every descendant property element is deep-cloned into the new SourceAttr.
      NodeList list = element.getElementsByTagName("property");

      for(int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);
         sourceAttr.appendChild(node.cloneNode(true));
      }

      // A prefix marks the kind of source and is stripped. For example, "variable::Region" becomes
      // source "Region" with prefix "parameter" and type "3". "chart::" and "section::" sources
      // get type "2" with no prefix.
      if(source.startsWith("variable::")) {
         source = source.substring("variable::".length(), source.length());
         prefix = "parameter";
         sourceAttr.setAttribute("type", "3");
      }
      else if(source.startsWith("chart::")) {
         source = source.substring("chart::".length(), source.length());
         prefix = "";
         sourceAttr.setAttribute("type", "2");
      }
      else if(source.startsWith("rchart::")) {
         // The offset is the length of "chart::" plus one, which is the length of "rchart::". So
         // "rchart::Sales" becomes "Sales[rotated]" with type "2".
         String name = source.substring("chart::".length() + 1,
                                        source.length());
         source = name + "[rotated]";
         prefix = "";
         sourceAttr.setAttribute("type", "2");
      }
      else if(source.startsWith("section::")) {
         source = source.substring("section::".length(), source.length());
         prefix = "";
         sourceAttr.setAttribute("type", "2");
      }

      sourceAttr.setAttribute("source", source);
      sourceAttr.setAttribute("prefix", prefix);
      String sType = sourceAttr.getAttribute("type");

      // Type is decided only when none of the prefix cases set one and no type was copied. An
      // explicit inner source type is used if present; otherwise a name recorded as a local query
      // gives "4" and anything else gives "0".
      if(sType == null || sType.length() == 0) {
         if(type == null || type.length() == 0) {
            type = localQueries.contains(source) ? "4" : "0";
         }

         sourceAttr.setAttribute("type", type);
      }

      // The dataselection lookup starts from the inner source element, not from the outer block.
      elem = getElementByTag(elem, "dataselection");

      if(elem != null) {
         processDataModel(elem, eElem);
      }
   }

   private void processAggregate(Element element, Element eElem)
      throws Exception {
      NodeList list = element.getElementsByTagName("property");
      // Aggregate properties are merged into the SourceAttr; processSourceAttr runs before this in
      // the fixed order, so the SourceAttr it created is found here.
      Element sourceAttr = getFilterByClass(eElem, "SourceAttr", true);

      for(int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);
         sourceAttr.appendChild(node.cloneNode(true));
      }
   }

   private void processDataModel(Element element, Element eElem)
      throws Exception {
      Element source = getFilterByClass(eElem, "SourceAttr", false);
      // A data-model source clears the prefix set earlier.
      source.setAttribute("prefix", "");
      Element elem = getElementByTag(element, "attributerefs");
      NodeList list = elem.getElementsByTagName("attributeref");
      // Attribute references become visible selected columns before the conditions are rewritten,
      // so getNewConditions can find them by name.
      appendSelectedColumns(list, eElem, true);
      elem = getElementByTag(element, "conditions");
      elem = getNewConditions(eElem, elem);
      list = elem.getChildNodes();
      appendConditionAttr(list, eElem);
   }

   private void appendSelectedColumns(NodeList refs, Element eElem,
      boolean visible) {
      // Columns go into the first ColumnSelection of the ColumnSelectionAttr, which is created
      // when none exists yet.
      Element columnAttr = getFilterByClass(eElem, "ColumnSelectionAttr", true);
      Element selection;
      selection = getElementByTag(columnAttr, "ColumnSelection");

      if(selection == null) {
         selection = createElement("ColumnSelection");
         columnAttr.appendChild(selection);
      }

      for(int i = 0; i < refs.getLength(); i++) {
         String entity = ((Element) refs.item(i)).getAttribute("entity");
         String attribute = ((Element) refs.item(i)).getAttribute("attribute");

         // A reference is skipped if a dataRef with the same entity and attribute is already
         // selected, so duplicates across visible and hidden lists are added once.
         if(containsDataRef(selection.getChildNodes(), entity, attribute)) {
            continue;
         }

         Element elem = (Element) refs.item(i);

         // Climbs to the enclosing filters block so that formula columns are looked up only within
         // the same block; a matching formula takes precedence over a plain base field.
         while(!elem.getTagName().equalsIgnoreCase("filters")) {
            elem = (Element) elem.getParentNode();
         }

         Node field = getFormulaField(elem, attribute, visible);

         if(field == null) {
            field = createBaseField(entity, attribute, visible);
         }

         selection.appendChild(field);
      }
   }

   private boolean containsDataRef(NodeList list, String entity,
      String attribute) {
      for(int i = 0; i < list.getLength(); i++) {
         Element elem = (Element) list.item(i);
         String ent = elem.getAttribute("entity");
         String att = elem.getAttribute("attribute");

         // Both entity and attribute must match through Tool.equals for a dataRef to count as
         // already present.
         if(Tool.equals(entity, ent) && Tool.equals(attribute, att)) {
            return true;
         }
      }

      return false;
   }

   private void processFormula(Element element, Element eElem)
      throws Exception {
      // Records each formulaColumn's text by its name; a repeated name overwrites the earlier
      // script.
      NodeList list = element.getElementsByTagName("formulaColumn");

      for(int i = 0; i < list.getLength(); i++) {
         Element elem = (Element) list.item(i);
         formulaCols.put(elem.getAttribute("name"),
                         getValue(elem));
      }
   }

   private Element getFormulaField(Element element, String name,
                                   boolean visible) {
      if(element == null) {
         return null;
      }

      NodeList list = element.getElementsByTagName("formulaColumn");

      for(int i = 0; i < list.getLength(); i++) {

         String attr = ((Element) list.item(i)).getAttribute("name");

         // The name match ignores case, and the first formulaColumn that matches wins; its own
         // name, not the requested one, is written to the field.
         if(name.equalsIgnoreCase(attr)) {
            String script = getValue((Element) list.item(i));
            Element formulaField = createElement("dataRef");
            formulaField.setAttribute("class",
                         "fendato.report.internal.binding.FormulaField");
            formulaField.setAttribute("name", attr);
            formulaField.setAttribute("visible", visible + "");
            formulaField.setAttribute("type", "Script");
            formulaField.setAttribute("dataType", "string");
            // The sort order comes from gcolsort, filled by a sort-only table summary, and
            // defaults to "0".
            String order = (String) gcolsort.get(attr);
            formulaField.setAttribute("order", order == null ? "0" : order);
            addCDATAValue(formulaField, script);
            return formulaField;
         }
      }

      return null;
   }

   private void processConditionAttr(Element element, Element eElem)
      throws Exception {
      // Blocks without a conditions child add nothing; otherwise the rewritten copies are appended
      // to the shared ConditionAttr.
      Element elem = getElementByTag(element, "conditions");

      if(elem != null) {
         elem = getNewConditions(eElem, elem);
         NodeList list = elem.getChildNodes();
         appendConditionAttr(list, eElem);
      }
   }

   private void processColumnSelectionAttr(Element element, Element eElem)
      throws Exception {
      // element is "columns"
      Element elem = getElementByTag(element, "columnselection");

      boolean hasSelected = false;
      boolean hasHidden = false;

      if(elem != null) {
         NodeList list;
         list = elem.getElementsByTagName("attributeref");
         // Selected and hidden references both go through appendSelectedColumns, the hidden ones
         // with visible set to false.
         hasSelected = hasSelected || list.getLength() > 0;
         appendSelectedColumns(list, eElem, true);
         Element hidden = getElementByTag(element, "hiddens");
         list = hidden.getElementsByTagName("attributeref");
         // hasHidden ends up true whenever either the selection or the hiddens list has any
         // attributeref, so the leftover formulas at the end are appended only when both lists are
         // empty.
         hasHidden = hasSelected || list.getLength() > 0;
         appendSelectedColumns(list, eElem, false);
      }

      // Without a columnselection, the children of a freshly created dataRef serve as an empty
      // list, so the loop below runs zero times.
      NodeList list = elem == null ? createElement("dataRef").getChildNodes()
         : elem.getElementsByTagName("dataRef");
      Element columnSelection = getFilterByClass(eElem,
                                                 "ColumnSelectionAttr", false);
      columnSelection = getChildNodeByTagName(columnSelection,
                                              "ColumnSelection");

      // Names already present as dataRef children of the columnselection are dropped from
      // selectedCols, so they are not added a second time.
      for(int i = 0; i < list.getLength(); i++) {
         String name = ((Element) list.item(i)).getAttribute("name");

         if(selectedCols.contains(name)) {
            selectedCols.remove(name);
         }
      }

      // The remaining names, such as crosstab sum columns and headers, are added as columns. For
      // example, with selectedCols [Total, Region] and formulaCols {Total, Margin}, Total becomes
      // a formula field and is removed from formulaCols, and Region becomes a base field with an
      // empty entity.
      for(int i = 0; i < selectedCols.size(); i++) {
         Node field;
         String colName = (String) selectedCols.get(i);
         String fNodeValue = (String) formulaCols.get(colName);

         // We need to remove all formulaCols that are only specified as
         // attributes of the ColumnSelection element and not as children
         // dataRef elements.
         if(formulaCols.containsKey(colName)) {
            field = createFormulaField(colName, fNodeValue, true);
            formulaCols.remove(colName);
         }
         else {
            field = createBaseField("", (String)selectedCols.get(i), true);
         }

         columnSelection.appendChild(field);
      }

      // apend formula field if it doesn't appears in selected or hidden
      // object dataRef
      if(!hasHidden) {
         // Whatever is still in formulaCols (Margin in the example above) is appended as a visible
         // formula field. Hashtable enumeration order is unspecified, so the order of these fields
         // is not fixed.
         Enumeration enum0 = formulaCols.keys();

         while(enum0.hasMoreElements()) {
            String fld = (String) enum0.nextElement();
            columnSelection.appendChild(createFormulaField(fld, (String)
                                                           formulaCols.get(fld),
                                                           true));
         }
      }
   }

   private void processSummaryAttr(Element summary, Element eElem)
      throws Exception {
      String type = summary.getAttribute("type");

      // Any other summary type adds nothing to the binding.
      if(type.equals("table")) {
         processTableSummaryAttr(summary, eElem);
      }
      else if(type.equals("crosstab")) {
         processCrosstabSummaryAttr(summary, eElem);
      }
      else if(type.equals("chart")) {
         processChartSummaryAttr(summary, eElem);
      }
      else if(type.equals("section")) {
         processSectionSummaryAttr(summary, eElem);
      }
   }

   private void processTableSummaryAttr(Element summary, Element eElem)
      throws Exception {
      // GroupAttr is appended before the sort-only check, so it is present even when the method
      // returns early.
      Element cAttr = getFilterByClass(eElem, "GroupAttr", true);
      eElem.appendChild(cAttr);

      Element elem = getElementByTag(summary, "summary");
      Element option = getElementByTag(elem, "option");

      // A sort-only summary only records each group column's order in gcolsort and returns. No
      // aggregates, groups, top-N or TableOption are produced, and later base and formula fields
      // for those columns take that order.
      if(option != null && "true".equalsIgnoreCase(option.getAttribute("sortonly")))
      {
         NodeList list = elem.getElementsByTagName("groupCol");

         for(int i = 0; i < list.getLength(); i++) {
            Element gcol = (Element) list.item(i);
            String order = gcol.getAttribute("order");
            NodeList columns = gcol.getElementsByTagName("column");

            for(int j = 0; j < columns.getLength(); j++) {
               String col = getValue((Element) columns.item(j));
               gcolsort.put(col, order);
            }
         }

         return;
      }

      cAttr.setAttribute("sorted", elem.getAttribute("sorted"));

      Element group;
      Element aggregate = createElement("aggregates");
      cAttr.appendChild(aggregate);

      NodeList list = elem.getElementsByTagName("sumCol");

      // Each sumCol becomes an AggregateField carrying its formula and wrapping the matching
      // selected column.
      for(int i = 0; i < list.getLength(); i++) {
         Element sumCol = (Element) list.item(i);
         String formula = sumCol.getAttribute("formula");
         Element temp = createAggregateField(eElem, getValue((Element) list.item(i)), formula);
         aggregate.appendChild(temp);
      }

      group = createElement("groups");
      cAttr.appendChild(group);
      list = elem.getElementsByTagName("groupCol");
      Vector groupClones = new Vector();

      for(int i = 0; i < list.getLength(); i++) {
         Element g = createElement("group");
         group.appendChild(g);
         Element e1 = (Element) list.item(i);
         g.setAttribute("summarize", e1.getAttribute("summarize"));

         NodeList columns = e1.getElementsByTagName("column");
         Node field = createCompositeField(eElem, columns);

         for(int j = 0; j < columns.getLength(); j++) {
            String col = getValue((Element) columns.item(j));
            // Group column names are collected so that processGroupColumns can move them to the
            // front of the selection.
            groupCols.add(col);
         }

         // A deep copy is kept before the field is attached, for reuse as break fields in the
         // table option when breakAfter is true.
         groupClones.add(field.cloneNode(true));

         g.appendChild(field);
         Element groupSort = getElementByTag(e1, "groupSort");

         if(groupSort != null) {
            Element clone = (Element) groupSort.cloneNode(true);
            g.appendChild(clone);
            NodeList nlist = clone.getElementsByTagName("namedGroup");

            for(int j = 0; j < nlist.getLength(); j++) {
               Element ee = (Element) nlist.item(j);
               Element cons = getElementByTag(ee, "conditions");
               // Named-group conditions in the cloned groupSort are swapped for rewritten copies
               // whose conditions carry column fields instead of attribute names.
               Element newCons = getNewConditions(eElem, cons);
               nlist.item(j).replaceChild(newCons, cons);
            }

            Element namedgroups = getElementByTag(clone, "namedgroups");

            if(namedgroups != null) {
               // Marks the copied named groups with type "1"; an absent namedgroups element is
               // skipped.
               namedgroups.setAttribute("type", "1");
            }
         }
      }

      // Top-N runs after the groups exist, because each top-N entry is attached to its matching
      // group node.
      processTopN(summary.getElementsByTagName("topn"), eElem);

      // process table bind option
      Element topt = createElement("bindingOption");

      if(option != null) {
         copyAttributes(option, topt);
      }

      String breakAfter = option == null ? null : option.getAttribute("breakAfter");
      NodeList grps = option == null ? null : option.getElementsByTagName("groupField");

      // Explicit groupField entries take precedence. Only when there are none, and breakAfter is
      // "true" in any case, are the saved group field copies used instead.
      if(grps != null && grps.getLength() > 0) {
         for(int i = 0; i < grps.getLength(); i++) {
            Element groupField = (Element) grps.item(i);
            Node node = createCompositeField(eElem,
               groupField.getElementsByTagName("col"));
            topt.appendChild(node);
         }
      }
      else if("true".equalsIgnoreCase(breakAfter)) {
         for(int i = 0; i < groupClones.size(); i++) {
            topt.appendChild((Node) groupClones.get(i));
         }
      }

      // Set after the attribute copy so that the class is always TableOption here, whatever the
      // old option held.
      topt.setAttribute("class", "TableOption");
      eElem.appendChild(topt);
   }

   private void processCrosstabSummaryAttr(Element summary, Element eElem)
      throws Exception
   {
      Element cAttr = createElement("filter");
      eElem.appendChild(cAttr);
      Element elem = getElementByTag(summary, "summary");
      Element crosstab = getElementByTag(elem, "crosstab");
      copyAttributes(crosstab, cAttr);
      cAttr.setAttribute("class", "CrosstabAttr");

      Element aggregate = createElement("aggregates");
      cAttr.appendChild(aggregate);
      NodeList list = summary.getElementsByTagName("sumCol");
      NodeList formulaList = summary.getElementsByTagName("formula");

      // sumCol and formula elements are paired by position, so the i-th formula element in the
      // summary supplies the formula for the i-th sum column.
      for(int i = 0; i < list.getLength(); i++) {
         String col = getValue((Element) list.item(i));
         Element temp = createAggregateField(eElem, col,
                 getValue((Element) formulaList.item(i)));
         aggregate.appendChild(temp);
         // Sum columns and headers are recorded in selectedCols so that the column selection,
         // built later in the fixed order, includes them.
         selectedCols.add(col);
      }

      Element optElem = getElementByTag(elem, "option");
      // orderR and orderC decide below whether a header with no groupSort of its own gets a
      // default one.
      String orderR = getAttribute(optElem, "orderR");
      String orderC = getAttribute(optElem, "orderC");

      // bind option
      Element option = createElement("bindingOption");
      eElem.appendChild(option);

      copyAttributes(optElem, option);
      // The class is set after the option attributes are copied, so it is always CrosstabOption.
      option.setAttribute("class", "CrosstabOption");

      // style
      Element style = getElementByTag(elem, "crosstabstyle");
      Element grid0 = getElementByTag(style, "CrosstabGrid");

      if(grid0 != null) {
         option.appendChild(grid0.cloneNode(true));
      }

      // row header style
      processCrosstabStyle("row", option, style);

      // col header style
      processCrosstabStyle("col", option, style);

      // row headers
      NodeList rowHeaders = crosstab.getElementsByTagName("rowHeader");
      Element rows = createElement("rows");
      cAttr.appendChild(rows);

      for(int i = 0; i < rowHeaders.getLength(); i++) {
         Element header = (Element) rowHeaders.item(i);
         Element element = createElement("header");
         element.setAttribute("suppressGroupTotal", header.getAttribute("supRowGroupTotal"));
         String name = getValue(header);
         element.appendChild(createHeaderField(eElem, name));
         selectedCols.add(name);

         Element groupSort = getElementByTag(header, "groupSort");

         if(groupSort != null) {
            // cloneNode(false) copies the groupSort's attributes but none of its children.
            element.appendChild(groupSort.cloneNode(false));
         }
         else if(orderR != null) {
            element.appendChild(createGroupSort());
         }

         rows.appendChild(element);
      }

      // col headers
      NodeList colHeaders = crosstab.getElementsByTagName("colHeader");
      Element cols = createElement("cols");
      cAttr.appendChild(cols);

      for(int i = 0; i < colHeaders.getLength(); i++) {
         Element header = (Element) colHeaders.item(i);
         Element element = createElement("header");
         element.setAttribute("suppressGroupTotal",
                              header.getAttribute("supColGroupTotal"));
         String name = getValue(header);
         Node field = createHeaderField(eElem, name);
         selectedCols.add(name);
         element.appendChild(field);

         Element groupSort = getElementByTag(header, "groupSort");

         if(groupSort != null) {
            element.appendChild(groupSort.cloneNode(false));
         }
         else if(orderC != null) {
            element.appendChild(createGroupSort());
         }

         cols.appendChild(element);
      }

      processTopN(summary.getElementsByTagName("topn"), eElem);
   }

   /**
    * Process the style (color, font) of row/col header.
    */
   private void processCrosstabStyle(String type, Element out,
                                     Element style0) {
      // Any type other than "row" selects colHeader.
      String tag = "row".equals(type) ? "rowHeader" : "colHeader";
      NodeList headers = style0.getElementsByTagName(tag);

      for(int i = 0; i < headers.getLength(); i++) {
         Element header = (Element) headers.item(i);
         String name = getValue(header);
         String fg = header.getAttribute("Foreground");
         String bg = header.getAttribute("Background");
         String font = header.getAttribute("Font");

         Element element = createElement(tag);
         out.appendChild(element);

         if(fg != null) {
            element.setAttribute("Foreground", fg);
         }

         if(bg != null) {
            element.setAttribute("Background", bg);
         }

         if(font != null) {
            element.setAttribute("Font", font);
         }

         // The style header refers to its column by a base field with an empty entity, built from
         // the header's text.
         element.appendChild(createBaseField("", name, true));
      }
   }

   private void processChartSummaryAttr(Element summary, Element eElem)
      throws Exception {
      Element cAttr = createElement("filter");
      cAttr.setAttribute("class", "CrosstabAttr");
      eElem.appendChild(cAttr);

      Element elem = getElementByTag(summary, "summary");
      Element option = getElementByTag(elem, "option");
      String summaryCol = option.getAttribute("summaryCol");
      NodeList list = elem.getElementsByTagName("sumCol");
      String formula = option.getAttribute("formula");

      // When the option has no formula, the formula of the sumCol whose text equals summaryCol is
      // used.
      if(isBlank(formula)) {
         for(int i = 0; i < list.getLength(); i++) {
            Element sumCol = (Element) list.item(i);

            if(getValue(sumCol).equals(summaryCol)) {
               formula = sumCol.getAttribute("formula");
               break;
            }
         }
      }

      // Without both a summary column and a formula, every sumCol becomes an aggregate with its
      // own formula; otherwise only the single summary column is aggregated. For example,
      // summaryCol "Sales" with formula "Sum" gives one AggregateField over Sales.
      if(isBlank(summaryCol) || isBlank(formula)) {
         Element aggregate = createElement("aggregates");
         Element temp;

         for(int i = 0; i < list.getLength(); i++) {
            Element sumCol = (Element) list.item(i);
            formula = sumCol.getAttribute("formula");
            temp = createAggregateField(eElem, getValue(sumCol), formula);
            aggregate.appendChild(temp);
         }

         cAttr.appendChild(aggregate);
      }
      else {
         Element aggregate = createElement("aggregates");
         cAttr.appendChild(aggregate);
         Element temp = createAggregateField(eElem, summaryCol, formula);
         aggregate.appendChild(temp);
      }

      String labelCol = option.getAttribute("labelCol");
      String datasetLabelCol = option.getAttribute("datasetLabelCol");
      String rowMajor = option.getAttribute("rowMajor");
      boolean hasColGroup = false;
      boolean hasRowGroup = false;

      // rowMajor is kept as a name/value property on the CrosstabAttr, added only when it equals
      // "true" ignoring case.
      if(rowMajor != null && rowMajor.equalsIgnoreCase("true")) {
         Element property = createElement("property");
         Element name = createElement("name");
         name.appendChild(currentDoc.createTextNode("rowMajor"));
         property.appendChild(name);
         Element value = createElement("value");
         value.appendChild(currentDoc.createTextNode("true"));
         property.appendChild(value);
         cAttr.appendChild(property);
      }

      // The label column becomes the single column header. The attributes of the groupSort of
      // every groupCol whose first column matches it are copied onto that header.
      if(labelCol != null && !labelCol.equals("")) {
         Element header = createElement("header");
         header.appendChild(createCompositeField(eElem, labelCol));
         Element cols = createElement("cols");
         cols.appendChild(header);
         cAttr.appendChild(cols);
         NodeList colList = elem.getElementsByTagName("groupCol");

         for(int i = 0; i < colList.getLength(); i++) {
            Element groupCol = (Element) colList.item(i);
            Element column = getChildNodeByTagName(groupCol, "column");

            if(labelCol.equals(getValue(column))) {
               Element groupSort = getElementByTag(groupCol, "groupSort");

               if(groupSort != null) {
                  Element sort = createElement("groupSort");
                  copyAttributes(groupSort, sort);
                  header.appendChild(sort);
               }
            }
         }

         hasColGroup = true;
      }

      // The dataset label column becomes the row header in the same way, but hasColGroup is not
      // set by it.
      if(datasetLabelCol != null && !datasetLabelCol.equals("")) {
         Element header = createElement("header");
         header.appendChild(createCompositeField(eElem, datasetLabelCol));
         Element rows = createElement("rows");
         rows.appendChild(header);
         cAttr.appendChild(rows);
         NodeList colList = elem.getElementsByTagName("groupCol");

         for(int i = 0; i < colList.getLength(); i++) {
            Element groupCol = (Element) colList.item(i);
            Element column = getChildNodeByTagName(groupCol, "column");

            if(datasetLabelCol.equals(getValue(column))) {
               Element groupSort = getElementByTag(groupCol, "groupSort");

               if(groupSort != null) {
                  Element sort = createElement("groupSort");
                  copyAttributes(groupSort, sort);
                  header.appendChild(sort);
               }
            }
         }
      }

      // a groupCol out of cols
      if(hasColGroup == false && getElementByTag(elem, "groupCol") != null) {
         Element cols = createElement("cols");
         cAttr.appendChild(cols);

         Element header = createElement("header");
         cols.appendChild(header);

         Element temp = getElementByTag(elem, "groupCol");
         Node node = createCompositeField(eElem, temp.getElementsByTagName("column"));
         header.appendChild(node);
         Element groupSort = getElementByTag(temp, "groupSort");

         if(groupSort != null) {
            header.appendChild(groupSort.cloneNode(false));
         }
      }

      processTopN(summary.getElementsByTagName("topn"), eElem);

      // process chart bind option
      Element topt = createElement("bindingOption");
      // The chart option keeps only the two label formats from the old option.
      topt.setAttribute("class", "ChartOption");
      topt.setAttribute("labelFormat", option.getAttribute("labelFormat"));
      topt.setAttribute("datasetLabelFormat", 
                        option.getAttribute("datasetLabelFormat"));
      eElem.appendChild(topt);
   }

   private void processSectionSummaryAttr(Element summary, Element eElem)
      throws Exception {
      // A section binding is built exactly like a table binding; then the first bindingOption
      // under it, if any, is relabelled SectionOption.
      processTableSummaryAttr(summary, eElem);
      Element topt = getElementByTag(eElem, "bindingOption");

      if(topt != null) {
         topt.setAttribute("class", "SectionOption");
      }
   }

   /**
    * Process the top n filter info for crosstab, table and section.
    */
   private void processTopN(NodeList topNs, Element eElem) throws Exception {
      for(int i = 0; i < topNs.getLength(); i++) {
         Element element = (Element) topNs.item(i);
         String groupCol = element.getAttribute("topNGroupCol");
         String summaryCol = element.getAttribute("topNSummaryCol");
         String n = element.getAttribute("topN");
         String reverse = element.getAttribute("topNReverse");

         // topn Info
         Element topn = createElement("topn");
         topn.setAttribute("class", "TopNInfo");
         topn.setAttribute("topN", n);
         topn.setAttribute("topNReverse", reverse);
         // summaryColumn is the position of the named aggregate among the aggregates children, or
         // -1 when none matches.
         topn.setAttribute("summaryColumn",
                           getAggregateFldIndex(eElem, summaryCol) + "");

         // find which group col is it.
         Node group = getTopNNode(eElem, groupCol);

         // A top-N entry whose group column matches no group or header is dropped.
         if(group != null) {
            group.appendChild(topn);
         }
      }
   }

   /**
    * Process the highlight.
    */
   private void processHighlight(Element elem) throws Exception {
      NodeList list = elem.getElementsByTagName("HighlightGroup");
      // The first bindingAttr under elem, if any, is used for column lookup by every highlight
      // condition in it.
      Element bindingAttr = getElementByTag(elem, "bindingAttr");

      for(int i = 0; i < list.getLength(); i++) {
         Element highlight = (Element) list.item(i);
         Element parent = (Element) highlight.getParentNode();
         NodeList list2 = highlight.getElementsByTagName("condition");

         for(int j = 0; j < list2.getLength(); j++) {
            Element condition = (Element) list2.item(j);
            String field = condition.getAttribute("attribute");

            // A condition with no attribute falls back to the Binding of the element next to the
            // highlight's parent, when that neighbour is a FieldProperty with a non-empty Binding.
            if(field == null || field.length() == 0) {
               Element next = getNeighborElement(parent, 1);

               // binding may be in the field property
               if(next != null && next.getNodeName().equals("FieldProperty")) {
                  String name = next.getAttribute("Binding");

                  if(name != null && name.length() > 0) {
                     field = name;
                  }
               }
            }

            Node selectedCol = null;

            // With a binding, the column is looked up in its selection (creating a field if
            // absent); without one, a visible base field with an empty entity is made.
            if(bindingAttr != null) {
               selectedCol = getSelectedColumnByName(bindingAttr, field);
            }
            else {
               selectedCol = createBaseField("", field, true);
            }

            condition.appendChild(selectedCol);
         }
      }
   }

   private int getAggregateFldIndex(Element eElem, String name) {

      // The aggregates of a GroupAttr are used when present, otherwise those of the CrosstabAttr.
      Element filter = getFilterByClass(eElem, "GroupAttr", false);
      Element aggregates = null;

      if(filter == null) {
         filter = getFilterByClass(eElem, "CrosstabAttr", false);
         aggregates = getElementByTag(filter, "aggregates");
      }
      else {
         aggregates = getElementByTag(filter, "aggregates");
      }

      NodeList children = aggregates.getChildNodes();

      for(int i = 0; i < children.getLength(); i++) {
         Element elem = (Element) children.item(i);
         elem = getElementByTag(elem, "dataRef");
         String attr = elem.getAttribute("attribute");

         // Each aggregate's inner dataRef matches on either its name (formula fields) or its
         // attribute (base fields); the first match gives the index.
         if(name.equals(elem.getAttribute("name")) || name.equals(attr)) {
            return i;
         }
      }

      return -1;
   }

   private Node getTopNNode(Element eElem, String column) {
      Element groupAttr = getFilterByClass(eElem, "GroupAttr", false);
      NodeList children = null;

      // For a crosstab, candidate nodes are header elements; for a table or section, they are
      // group elements.
      if(groupAttr == null) {
         groupAttr = getFilterByClass(eElem, "CrosstabAttr", false);
         children = groupAttr.getElementsByTagName("header");
      }
      else {
         children = groupAttr.getElementsByTagName("group");
      }

      for(int i = 0; i < children.getLength(); i++) {
         Element child = (Element) children.item(i);
         child = getElementByTag(child, "dataRef");
         // The column is compared with the attribute of the dataRef nested inside the group's
         // outer dataRef, and the group or header node itself is returned.
         Element name = getElementByTag(child, "dataRef");
         String attr = name.getAttribute("attribute");

         if(column.equals(attr)) {
            return children.item(i);
         }
      }

      return null;
   }

   private Element createAggregateField(Element eElem, String name, String formula) {
      Element aggregateField = createElement("dataRef");
      aggregateField.setAttribute("class",
                  "fendato.report.internal.binding.AggregateField");
      aggregateField.setAttribute("formula", formula);
      // The aggregated column is found or created through getSelectedColumnByName, so it matches
      // the entry in the column selection.
      Node column = getSelectedColumnByName(eElem, name);
      aggregateField.appendChild(column);
      return aggregateField;
   }

   private Node createCompositeField(Element eElem, NodeList children) {
      Element compositeField = createElement("dataRef");
      compositeField.setAttribute("class",
                   "fendato.report.internal.binding.CompositeField");

      // Each child's text names a column; the composite holds one field per name, in the same
      // order.
      for(int i = 0; i < children.getLength(); i++) {
         Node column = getSelectedColumnByName(eElem, getValue((Element) children.item(i)));
         compositeField.appendChild(column);
      }

      return compositeField;
   }

   /**
    * Single-column variant used for chart label columns.
    */
   private Node createCompositeField(Element eElem, String name) {
      Element compositeField = createElement("dataRef");
      compositeField.setAttribute("class",
                  "fendato.report.internal.binding.CompositeField");
      Node column = getSelectedColumnByName(eElem, name);
      compositeField.appendChild(column);
      return compositeField;
   }

   private Node getSelectedColumnByName(Element eElem, String name) {
      Element columnSelection = getFilterByClass(eElem, "ColumnSelectionAttr", true);
      Element colSet = getElementByTag(columnSelection, "ColumnSelection");

      if(colSet != null) {
         NodeList list = colSet.getElementsByTagName("dataRef");

         for(int i = 0; i < list.getLength(); i++) {
            String attr = ((Element) list.item(i)).getAttribute("name");

            // Formula fields are matched by name; fields without a name, such as base fields, are
            // matched by attribute, ignoring case.
            if(attr == null || attr.equals("")) {
               attr = ((Element) list.item(i)).getAttribute("attribute");
            }

            if(name.equalsIgnoreCase(attr)) {
               // cloneNode(false) returns the matching dataRef with its attributes but without
               // child nodes, such as a formula's script text.
               return list.item(i).cloneNode(false);
            }
         }
      }

      Node field = null;

      // A name not yet selected becomes a formula field if a formula of that name exists, else a
      // visible base field; the new field is not added to the selection.
      if(formulaCols.containsKey(name)) {
         field = createFormulaField(name, (String) formulaCols.get(name), true);
      }
      else {
         field = createBaseField("", name, true);
      }

      return field;
   }

   private void appendConditionAttr(NodeList list, Element eElem) {
      Element conditionAttr = getFilterByClass(eElem, "ConditionAttr", true);
      NodeList conditionList = conditionAttr.getElementsByTagName("conditions");
      Node parent = null;

      // All conditions go into the first existing conditions container of the ConditionAttr, so
      // repeated calls accumulate into one list.
      if(conditionList.getLength() > 0) {
         parent = conditionList.item(0);
      }
      else {
         parent = createElement("conditions");
         conditionAttr.appendChild(parent);
      }

      if(list != null) {
         for(int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            // Nodes are deep-cloned, so the source list is left as it was.
            parent.appendChild(node.cloneNode(true));
         }
      }
   }

   private Node createBaseField(String entity, String attribute, boolean visible) {
      Element baseField = createElement("dataRef");
      baseField.setAttribute("class",
                             "fendato.report.internal.binding.BaseField");
      baseField.setAttribute("entity", entity);
      baseField.setAttribute("attribute", attribute);
      baseField.setAttribute("visible", "" + visible);
      baseField.setAttribute("dataType", "string");
      // The sort-order key is "entity.attribute" when an entity is given, else the bare attribute.
      // For example, Orders and Total look up "Orders.Total", while an empty entity looks up
      // "Total".
      String order = (String) gcolsort.get((entity != null && !entity.equals("") ?
                                 entity + "." + attribute : attribute));
      baseField.setAttribute("order", order == null ? "0" : order);
      return baseField;
   }

   private Node createFormulaField(String attribute, String script, boolean visible) {
      Element formulaField = createElement("dataRef");
      formulaField.setAttribute("class",
                  "fendato.report.internal.binding.FormulaField");
      formulaField.setAttribute("name", attribute);
      formulaField.setAttribute("visible", "" + visible);
      formulaField.setAttribute("dataType", "string");
      // Unlike base fields, formula fields look up their order by name only.
      String order = (String) gcolsort.get(attribute);
      formulaField.setAttribute("order", order == null ? "0" : order);
      formulaField.setAttribute("type", "Script");
      addCDATAValue(formulaField, script);
      return formulaField;
   }

   private Node createHeaderField(Element eElem, String name) {
      return getSelectedColumnByName(eElem, name);
   }

   private Element createGroupSort() {
      // Default group sort used for crosstab headers that have no groupSort of their own but whose
      // option gives orderR or orderC.
      Element sort = createElement("groupSort");
      sort.setAttribute("sort", "1");
      sort.setAttribute("interval", "1.0");
      sort.setAttribute("option", "1");
      sort.setAttribute("others", "1");
      return sort;
   }

   private Element getNewConditions(Element eElem, Element conditions) {
      // Works on a deep copy so the original conditions are not changed.
      conditions = (Element) conditions.cloneNode(true);
      NodeList list = conditions.getElementsByTagName("condition");

      for(int i = 0; i < list.getLength(); i++) {
         Element condition = (Element) list.item(i);
         // Each condition gains a column field for its attribute and then loses its attribute and
         // entity attributes.
         Node field = getSelectedColumnByName(eElem, condition.getAttribute("attribute"));
         condition.appendChild(field);
         condition.removeAttribute("attribute");
         condition.removeAttribute("entity");
      }

      return conditions;
   }

   private boolean isGroupableElement(String tag) {
      String[] grps = {"TableElement", "ChartElement", "SectionElement"};

      for(int i = 0; i < grps.length; i++) {
         if(tag.equalsIgnoreCase(grps[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Move group columns to the first.
    */
   private void processGroupColumns(Element element) {
      Element attr = getFilterByClass(element, "ColumnSelectionAttr", true);
      Element selectedList = getElementByTag(attr, "ColumnSelection");

      // Moving columns from last to first leaves them in their original order at the front. With
      // groupCols [Region, Year], Year is moved first, then Region in front of it, giving Region,
      // Year ahead of the other columns.
      for(int j = groupCols.size() - 1; j >= 0; j--) {
         String col = (String) groupCols.elementAt(j);

         // move the column from selected list to the first
         NodeList list = selectedList.getElementsByTagName("dataRef");

         for(int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            // Matches on the attribute value only, so formula fields, which carry a name instead,
            // are not moved; only the first match is moved.
            if(col.equals(Tool.getAttribute((Element) node, "attribute"))) {
               selectedList.removeChild(node);
               selectedList.insertBefore(node, selectedList.getFirstChild());
               break;
            }
         }
      }
   }

   // name(String) -> Formula value(String)
   Hashtable formulaCols = new Hashtable();
   // fields in sumCol, aggregateFields, groupCol etc.
   Vector selectedCols = new Vector();
   /**
    * Columns used by table groups, in the order met, so that processGroupColumns can move them to
    * the front of the selection.
    */
   Vector groupCols = new Vector();
   //keep column order for sorting
   Hashtable gcolsort = new Hashtable();
   /**
    * Names of query elements seen so far; unlike the fields above, it is not reset per filters
    * block.
    */
   private Set localQueries = new HashSet();
}
