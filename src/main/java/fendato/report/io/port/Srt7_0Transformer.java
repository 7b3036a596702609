/*
 * Upgrades a 7.0 report template DOM to 8.0 in place. processElement marks each element in the
 * processed set and copies any __presenter__ property into a presenter child. It then dispatches
 * by tag to per-kind rewrites: it splits composite crosstab headers and moves label formats into
 * the chart descriptor, prefixes binding paths with the entity name, resolves list selections to
 * values, and wraps staged parameter flows. It then recurses into all descendants whose tag is in
 * handles. The processed set makes each element run once, even though nested elements are returned
 * by the search of every handled ancestor.
 */
package fendato.report.io.port;

import fendato.util.Tool;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrades srt files from version 7.0 to 8.0
 */
public class Srt7_0Transformer extends TemplateTransformer {
   /**
    * The processed set is created once per instance and is never cleared in the code shown.
    */
   public Srt7_0Transformer() {
      processed = new HashSet();
   }

   /**
    * Get the version we are dealing with.
    * @return emetric version.
    */
   protected String getVersion() {
      // Together with getNextVersion, marks this step as taking 7.0 input to 8.0 output.
      return "7.0";
   }

   /**
    * Get the version we are attempting to transform.
    * @return emetric version.
    */
   protected String getNextVersion() {
      return "8.0";
   }

   /**
    * Method for tansforming an element attribute.
    * @param e element object.
    */
   protected void processElement(Element e) throws Exception {
      // getElementsByTagName returns all descendants. Without this check, an element nested inside
      // two handled elements would be processed, and would gain another presenter child, once for
      // each ancestor.
      if(processed.contains(e)) {
         return;
      }

      processed.add(e);
      // The presenter step runs for every element that reaches this point, whatever its tag,
      // before the tag-specific step.
      processProperty(e);

      if(e.getTagName().equalsIgnoreCase("TableElement")) {
         processTable(e);
      }
      else if(e.getTagName().equalsIgnoreCase("ChoiceElement")) {
         processBindableFieldElementDef(e);
      }
      else if(e.getTagName().equalsIgnoreCase("ListElement")) {
         processListElementDef(e);
      }
      else if(e.getTagName().equalsIgnoreCase("stagedParameterFlow")) {
         // stagedParameterFlow is not in handles, so the recursion below never reaches it. This
         // branch runs only when processElement is called on such an element directly.
         processStagedParameterFlow(e);
      }
      else if(e.getTagName().equalsIgnoreCase("ChartElement")) {
         processChart(e);
      }
      else if(e.getTagName().equalsIgnoreCase("SectionElement")) {
         processSection(e);
      }

      // Recurses into every descendant whose tag is in handles, at any depth. The processed check
      // at the top stops repeated visits.
      for(int ij = 0; ij < handles.length; ij++) {
         NodeList list = e.getElementsByTagName(handles[ij]);

         for(int ik = 0; ik < list.getLength(); ik++) {
            processElement((Element) list.item(ik));
         }
      }
   }

   /**
    * Process property virtual presenter xml definition.
    *
    * @param e element object.
    */
   private void processProperty(Element e) throws Exception {
      // Looks through descendant property elements that do not belong to a nested handled element.
      // The first one named __presenter__ wins, and its value becomes a presenter child appended
      // to e.
      NodeList pLst = e.getElementsByTagName("property");
      String presenter = null;

      // An element with no property descendants is left unchanged.
      if(pLst.getLength() <= 0) {
         return;
      }

      Document doc = e.getOwnerDocument();
      Element property;
      String name;

      for(int i = 0; i < pLst.getLength(); i++) {
         property = (Element) pLst.item(i);

         // A property inside a nested handled element belongs to that element and is picked up
         // when the element is processed itself.
         if(isInNestedHandle(e, property)) {
            continue;
         }

         Element nameElem = getChildNodeByTagName(property, "name");

         if(nameElem == null) {
            continue;
         }

         name = getValue(nameElem);

         if(name != null && name.equals("__presenter__")) {
            Element valueElem = getChildNodeByTagName(property, "value");
            presenter = getValue(valueElem);
            break;
         }
      }

      if(presenter != null) {
         Element elem1 = doc.createElement("presenter");
         elem1.setAttribute("name", presenter);
         // The presenter element is added as the last child of e and is named after the property's
         // value.
         e.appendChild(elem1);
      }
   }

   /**
    * Process bindingAttr xml definition.
    *
    * @param e element object.
    */
   private void processChart(Element e) throws Exception {
      // Only the bindingAttr found by getChildNodeByTagName is read. A chart without one is left
      // unchanged.
      Element bobj = getChildNodeByTagName(e, "bindingAttr");

      if(bobj == null) {
         return;
      }

      Element crosstab = null;
      Element rows = null;
      Element cols = null;
      NodeList list = bobj.getElementsByTagName("filter");

      for(int i = 0; i < list.getLength(); i++) {
         Element f = (Element) list.item(i);

         // Only the first filter whose class is exactly CrosstabAttr is used. Its rows and cols
         // are split further below.
         if("CrosstabAttr".equals(getAttribute(f, "class"))) {
            crosstab = f;
            break;
         }
      }

      if(crosstab != null) {
         rows = getChildNodeByTagName(crosstab, "rows");
         cols = getChildNodeByTagName(crosstab, "cols");
      }

      Element boption = getChildNodeByTagName(bobj, "bindingOption");

      if(boption != null) {
         // Transfer the date and datetime formats from the old bindingOption area
         // to the new chartDescriptor.
         String textfmt = boption.getAttribute("labelFormat");

         // DOM getAttribute returns "" for a missing attribute, so a blank or absent labelFormat
         // is skipped.
         if(textfmt != null && textfmt.trim().length() > 0) {
            Element cattr = getChildNodeByTagName(e, "ChartDescriptor");

            if(cattr != null) {
               cattr.setAttribute("XAxisFormatType","SimpleDateFMT");
               cattr.setAttribute("XAxisFormat", textfmt);

               // Only transfer the label format to dataset format if no
               // crosstab row field is specified.
               boolean defaultLabel = false;

               // defaultLabel becomes true when rows has at least one element child. In that case
               // the label format goes to the x axis only.
               if(rows != null) {
                  NodeList nopts = rows.getChildNodes();

                  for(int i = 0; i < nopts.getLength(); i++) {
                     if(nopts.item(i) instanceof Element) {
                        defaultLabel=true;
                        break;
                     }
                  }
               }

               // With no row fields, labelFormat also becomes the dataset label format. The
               // datasetLabelFormat block below runs afterwards and overwrites it when present.
               if(!defaultLabel) {
                  cattr.setAttribute("DatasetLabelFormatType",
                                     "SimpleDateFMT");
                  cattr.setAttribute("DatasetLabelFormat",textfmt);
               }
            }
         }

         textfmt = boption.getAttribute("datasetLabelFormat");

         // A non-blank datasetLabelFormat always wins, because it is written after the labelFormat
         // copy.
         if(textfmt != null && textfmt.trim().length() > 0) {
            Element cattr = getChildNodeByTagName(e, "ChartDescriptor");

            if(cattr != null) {
               cattr.setAttribute("DatasetLabelFormatType",
                                  "SimpleDateFMT");
               cattr.setAttribute("DatasetLabelFormat",textfmt);
            }
         }
      }

      if(rows != null) {
         // The crosstab split runs after the format copy and does not depend on whether a
         // bindingOption exists.
         processCrosstab(rows);
      }

      if(cols != null) {
         processCrosstab(cols);
      }
   }

   /**
    * Process crosstab's row and column xml definition.
    *
    * @param e element object.
    */
   private void processCrosstab(Element e) throws Exception {
      Element hdr = getChildNodeByTagName(e, "header");

      if(hdr == null) {
         return;
      }

      Element col = getChildNodeByTagName(hdr, "dataRef");

      // Only a header whose dataRef class contains "CompositeField" is split. Any other header is
      // kept as it is.
      if(col == null || getAttribute(col, "class").indexOf("CompositeField") == -1) {
         return;
      }

      // there are multiple column headers
      NodeList list = col.getElementsByTagName("dataRef");

      // Every nested dataRef at any depth gets its own header copy. For example, a composite of
      // fields A and B produces two headers, one holding A and one holding B.
      for(int i = 0; i < list.getLength(); i++) {
         Element fld = (Element) list.item(i);
         // Each copy is a deep clone, so the original header's other children and attributes are
         // repeated in every new header.
         Element hdr2 = (Element) hdr.cloneNode(true);
         hdr2.removeChild(getChildNodeByTagName(hdr2, "dataRef"));
         hdr2.appendChild((Element) fld.cloneNode(true));
         // New headers are appended at the end of the rows or cols element, after any existing
         // siblings, not where the old header stood.
         e.appendChild(hdr2);
      }

      // The original header is removed only after the loop, because every copy is cloned from it.
      e.removeChild(hdr);
   }

   /**
    * Process table definition.
    */
   private void processTable(Element e) throws Exception {
      NodeList lst = e.getElementsByTagName("tableFormat");

      for(int i = 0; i < lst.getLength(); i++) {
         Element elem = (Element) lst.item(i);
         String presenter = getAttribute(elem, "presenter");

         // Every tableFormat below the table that has a presenter attribute also gets a presenter
         // child carrying the same name.
         if(presenter != null) {
            Document doc = e.getOwnerDocument();
            Element elem1 = doc.createElement("presenter");
            elem1.setAttribute("name", presenter);
            elem.appendChild(elem1);
         }
      }

      Element bobj = getChildNodeByTagName(e, "bindingAttr");

      if(bobj != null) {
         Element colSel = getFilterByClass(bobj, "ColumnSelectionAttr", false);

         if(colSel != null) {
            final String dimeType = "fendato.report.internal.binding.DimensionRef";
            final String measType = "fendato.report.internal.binding.MeasureRef";
            String cname;
            String dname;
            String aname;
            Element sel = getChildNodeByTagName(colSel, "ColumnSelection");

            if(sel == null) {
               // A missing ColumnSelection ends the whole method. The presenter step above has
               // already run.
               return;
            }

            NodeList fields = sel.getElementsByTagName("dataRef");
            NodeList paths = e.getElementsByTagName("tableDataPath");

            // Update the table data paths that were previously specified using
            // the old binding, now, they should use the new binding.
            for(int i = 0; i < paths.getLength(); i++) {
               Element p = (Element) paths.item(i);
               NodeList nlist = p.getElementsByTagName("path");

               for(int j = 0; j < nlist.getLength(); j++) {
                  Element ap = (Element) nlist.item(j);
                  NodeList aplist = ap.getElementsByTagName("aPath");

                  for(int k = 0; k < aplist.getLength(); k++) {
                     Element apval = (Element) aplist.item(k);
                     String path = getValue(apval);

                     for(int l = 0; l < fields.getLength(); l++) {
                        Element field = (Element) fields.item(l);
                        cname = getAttribute(field, "class");
                        dname = getAttribute(field, "entity");
                        aname = getAttribute(field, "attribute");

                        // Each aPath is compared with the attribute of each selected field, in
                        // order. The first field with an equal attribute decides the outcome.
                        if(!Tool.equals(path, aname)) {
                           continue;
                        }

                        // Dimension and measure references and fields without an entity keep the
                        // plain name. Otherwise, for example, aPath "price" with entity "Orders"
                        // becomes "Orders.price".
                        if(!dimeType.equals(cname) && !measType.equals(cname) &&
                           dname != null && dname.length() > 0) {
                           String ppath = dname + "." + aname;
                           replaceValue(apval, ppath);
                        }

                        // The search stops at the first field whose attribute matches, even when
                        // that field was not rewritten.
                        break;
                     }
                  }
               }
            }

            // Hyperlink
            NodeList hlinks = e.getElementsByTagName("Hyperlink");

            for(int i = 0; i < hlinks.getLength(); i++) {
               Element hlink = (Element) hlinks.item(i);
               NodeList pfields = hlink.getElementsByTagName("ParameterField");

               for(int j = 0; j < pfields.getLength(); j++) {
                  Element f = (Element) pfields.item(j);
                  String pfname = getAttribute(f, "Field");

                  for(int k = 0; k < fields.getLength(); k++) {
                     Element field = (Element) fields.item(k);
                     cname = getAttribute(field, "class");
                     dname = getAttribute(field, "entity");
                     aname = getAttribute(field, "attribute");

                     // pfname comes from the ParameterField's Field attribute. The rename rule is
                     // the same as for data paths, and the first field with a matching attribute
                     // ends the search.
                     if(!pfname.equals(aname)) {
                        continue;
                     }

                     if(!dimeType.equals(cname) && !measType.equals(cname) &&
                        dname != null && dname.length() > 0) {
                        String ppath = dname + "." + aname;
                        f.setAttribute("Field", ppath);
                     }

                     break;
                  }
               }
            }

            // Highlight
            NodeList hgroups = e.getElementsByTagName("HighlightGroup");

            for(int i = 0; i < hgroups.getLength(); i++) {
               Element hgroup = (Element) hgroups.item(i);
               NodeList hattrs = hgroup.getElementsByTagName("HighlightAttr");

               for(int j = 0; j < hattrs.getLength(); j++) {
                  // each condition in each attr
                  Element hattr = (Element) hattrs.item(j);
                  Element olds = getChildNodeByTagName(hattr, "conditions");
                  // Each HighlightAttr is expected to have a conditions child, and every condition
                  // is expected to hold a dataRef.
                  NodeList conds = olds.getElementsByTagName("condition");

                  for(int k = 0; k < conds.getLength(); k++) {
                     Element cond = (Element) conds.item(k);
                     Element ref = getChildNodeByTagName(cond, "dataRef");
                     String cndname = getAttribute(ref, "attribute");

                     for(int l = 0; l < fields.getLength(); l++) {
                        Element field = (Element) fields.item(l);
                        cname = getAttribute(field, "class");
                        dname = getAttribute(field, "entity");
                        aname = getAttribute(field, "attribute");

                        // Unlike the two loops above, a field whose attribute matches but cannot
                        // be rewritten does not stop the search. A later field with the same
                        // attribute can still rename the condition.
                        if(cndname.equals(aname) && !dimeType.equals(cname) &&
                           !measType.equals(cname) &&
                           dname != null && dname.length() > 0) {
                           ref.setAttribute("attribute", dname + "." + aname);
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Process section xml definition.
    *
    * @param e element object.
    */
   private void processSection(Element e) throws Exception {
      Element bobj = getChildNodeByTagName(e, "bindingAttr");

      if(bobj != null) {
         Element colSel = getFilterByClass(bobj, "ColumnSelectionAttr", false);

         if(colSel != null) {
            Element sel = getChildNodeByTagName(colSel, "ColumnSelection");

            if(sel == null) {
               return;
            }

            NodeList fields = sel.getElementsByTagName("dataRef");
            // Every FieldProperty below the section is checked against every selected field.
            NodeList sfields = e.getElementsByTagName("FieldProperty");

            // Update each FieldProperty binding from source.attribute to
            // source.entity.attribute.
            for(int j = 0; j < sfields.getLength(); j++) {
               Element field = (Element) sfields.item(j);
               String binding = field.getAttribute("Binding");

               for(int i = 0; i < fields.getLength(); i++) {
                  Element col1 = (Element) fields.item(i);
                  final String dname = getAttribute(col1, "source");
                  final String cdname = getAttribute(col1, "entity");
                  final String aname = getAttribute(col1, "attribute");

                  // The comparison uses the binding as it was read, before any rewrite. For
                  // example, "ds.price", with source "ds", entity "Orders" and attribute "price",
                  // becomes "ds.Orders.price".
                  if(binding.equals(dname + "." + aname)) {
                     field.setAttribute("Binding", dname + "." + cdname + "." + aname);
                  }
               }
            }
         }
      }
   }

   /**
    * Check if the node lies inside a handled element nested within the container.
    */
   private boolean isInNestedHandle(Element container, Node node) {
      // The walk goes up from node's parent and stops at container or at the document root.
      for(Node p = node.getParentNode(); p != null && p != container;
          p = p.getParentNode())
      {
         // Any ancestor strictly between node and container whose tag is in handles, ignoring
         // case, counts as nested.
         if(p instanceof Element) {
            String tag = ((Element) p).getTagName();

            for(int i = 0; i < handles.length; i++) {
               if(handles[i].equalsIgnoreCase(tag)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private void processBindableFieldElementDef(Element e) throws Exception {
      // Choice elements only get Merged="false". List elements get it too, through
      // processListElementDef.
      e.setAttribute("Merged", "false");
   }

   private void processListElementDef(Element e) throws Exception {
      processBindableFieldElementDef(e);
      NodeList selectedItems = e.getElementsByTagName("SelectedItem");
      // Choice and Value are read as parallel lists in document order: the Value at index j
      // belongs to the Choice at index j.
      NodeList choices = e.getElementsByTagName("Choice");
      NodeList values = e.getElementsByTagName("Value");

      for(int i = 0; i < selectedItems.getLength(); i++) {
         Element selectedItem = (Element) selectedItems.item(i);
         String selected = getValue(selectedItem);
         // When no Choice text equals the selected text, index stays 0 and the first Value is
         // used.
         int index = 0;

         for(int j = 0; j < choices.getLength(); j++) {
            Element choice = (Element) choices.item(j);
            String choiceVal = getValue(choice);

            // For example, with choices [A, B] and values [1, 2], a selected "B" matches at j=1,
            // so the SelectedItem text becomes "2".
            if(selected.equals(choiceVal)) {
               index = j;
               break;
            }
         }

         Element value = (Element) values.item(index);
         replaceValue(selectedItem, getValue(value));
      }
   }

   private void processStagedParameterFlow(Element e) throws Exception {
      Element flows = e.getOwnerDocument()
         .createElement("stagedParameterFlows");
      Node parent = e.getParentNode();
      // e is detached from its parent and placed inside a new stagedParameterFlows wrapper. The
      // wrapper is then appended as the parent's last child, so e moves to the end.
      flows.appendChild(parent.removeChild(e));
      parent.appendChild(flows);
   }

   /**
    * Elements handled by this transformer.
    */
   private static final String[] handles = { "TableElement", "TextElement",
      "TextBoxElement", "SectionElement", "ChoiceElement", "ListElement",
      "ChartElement" };
   /**
    * Holds every element already handled by this instance, filled by processElement. It shares
    * state across every call made on the same transformer.
    */
   private Set processed;
}
