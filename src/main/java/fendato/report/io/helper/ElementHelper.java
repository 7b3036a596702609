package fendato.report.io.helper;

import fendato.report.PainterElement;
import fendato.report.Position;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleFont;
import fendato.report.TableLens;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BindableFieldElementDef;
import fendato.report.internal.BindableTabularElementDef;
import fendato.report.internal.FieldElementDef;
import fendato.report.internal.TabSupport;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Insets;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the helpers that read a report element from its tag. It reads
 * what all elements share: the element attributes (ID, Alignment, Font ...),
 * the Script, OnClick and property children, and the attributes shared by
 * painter, tab and form field elements.
 */
public abstract class ElementHelper extends ReportHelper {
   /**
    * Set the element the next tag is read into, such as the element of a
    * meta template that a template fills in; null to create a new one.
    */
   public void setElement(ReportElement element) {
      this.element = element;
   }

   /**
    * Get the element the tag is read into: the element set with
    * setElement, or null, and the helper then creates the element of its
    * tag.
    */
   protected ReportElement createElement(ReportSheet report) {
      return element;
   }

   /**
    * Read the attributes shared by all elements.
    * @param elem0 the element read.
    * @param tag the tag of the element.
    * @param report the report the element is read for.
    */
   protected void setElementAttributes(ReportElement elem0, Element tag,
                                       ReportSheet report)
   {
      BaseElement elem = (BaseElement) elem0;
      String val;

      if((val = Tool.getAttribute(tag, "ID")) != null) {
         elem.setID(val);
      }

      if((val = Tool.getAttribute(tag, "FullName")) != null) {
         elem.setFullName(val);
      }

      if((val = Tool.getAttribute(tag, "Alignment")) != null) {
         elem.setAlignment(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "Indent")) != null) {
         elem.setIndent(Double.parseDouble(val));
      }

      if((val = Tool.getAttribute(tag, "Hindent")) != null) {
         elem.setHindent(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "Font")) != null) {
         elem.setFont(StyleFont.decode(val));
      }

      if((val = Tool.getAttribute(tag, "Foreground")) != null) {
         elem.setForeground(new Color(Integer.parseInt(val)));
      }

      // an element written without a background has none
      if((val = Tool.getAttribute(tag, "Background")) != null) {
         elem.setBackground(new Color(Integer.parseInt(val)));
      }
      else {
         elem.setBackground(null);
      }

      if((val = Tool.getAttribute(tag, "Spacing")) != null) {
         elem.setSpacing(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "Block")) != null) {
         elem.setBlock(Boolean.valueOf(val).booleanValue());
      }

      if((val = Tool.getAttribute(tag, "Continuation")) != null) {
         elem.setContinuation(Boolean.valueOf(val).booleanValue());
      }

      if((val = Tool.getAttribute(tag, "Visible")) != null) {
         elem.setVisible(Boolean.valueOf(val).booleanValue());
      }

      if((val = Tool.getAttribute(tag, "KeepWithNext")) != null) {
         elem.setKeepWithNext(Boolean.valueOf(val).booleanValue());
      }

      if((val = Tool.getAttribute(tag, "Target")) != null) {
         elem.setTarget(val);
      }
   }

   /**
    * Read the Script and OnClick children and the element properties
    * (property tags holding a name and a value).
    */
   protected void readProperties(ReportElement elem, Element tag) {
      NodeList nodes = tag.getChildNodes();

      for(int i = 0; i < nodes.getLength(); i++) {
         if(!(nodes.item(i) instanceof Element)) {
            continue;
         }

         Element node = (Element) nodes.item(i);
         String name = node.getTagName();

         if(name.equalsIgnoreCase("Script")) {
            elem.setScript(Tool.decodeCDATA(Tool.getValue(node)));
         }
         else if(name.equalsIgnoreCase("OnClick")) {
            elem.setOnClick(Tool.decodeCDATA(Tool.getValue(node)));
         }
         else if(name.equals("property")) {
            String pname = Tool.getValue(Tool.getChildNodeByTagName(node, "name"));
            String pvalue = Tool.getValue(Tool.getChildNodeByTagName(node, "value"));

            if(pname != null && pvalue != null) {
               elem.setProperty(pname, Tool.decodeCDATA(pvalue));
            }
         }
      }
   }

   /**
    * Read the attributes of an element that lays out at tab stops.
    */
   protected void setTabAttributes(TabSupport elem, Element tag) {
      String val;

      if((val = Tool.getAttribute(tag, "FillStyle")) != null) {
         elem.setFillStyle(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "TabStops")) != null) {
         String[] sa = Tool.split(val, ',');
         double[] ws = new double[sa.length];

         for(int i = 0; i < ws.length; i++) {
            try {
               ws[i] = Double.parseDouble(sa[i]);
            }
            catch(Exception ex) {
               // a bad stop takes the place of the one before it
               ReportLog.print(ex);
               ws[i] = i > 0 ? ws[i - 1] : 0;
            }
         }

         elem.setTabStops(ws);
      }
   }

   /**
    * Read the attributes of a painter element: its layout, wrapping,
    * anchor, size and margin.
    */
   protected void setPainterAttributes(PainterElement elem, Element tag) {
      String val;

      if((val = Tool.getAttribute(tag, "Layout")) != null) {
         elem.setLayout(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "Wrapping")) != null) {
         elem.setWrapping(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "Anchor")) != null) {
         String[] sa = Tool.split(val, ',');
         elem.setAnchor(new Position(Float.parseFloat(sa[0]),
                                     Float.parseFloat(sa[1])));
      }

      if((val = Tool.getAttribute(tag, "Size")) != null) {
         String[] sa = Tool.split(val, 'x');
         elem.setSize(new Size(Float.parseFloat(sa[0]),
                               Float.parseFloat(sa[1])));
      }

      if((val = Tool.getAttribute(tag, "Margin")) != null) {
         String[] sa = Tool.split(val, ',');
         elem.setMargin(new Insets(Integer.parseInt(sa[0]),
            Integer.parseInt(sa[1]), Integer.parseInt(sa[2]),
            Integer.parseInt(sa[3])));
      }
   }

   /**
    * Read the hidden fields of a form field element (HiddenField tags
    * holding a Name and the value).
    */
   protected void readHiddenFields(FieldElementDef elem, Element tag) {
      NodeList nodes = Tool.getChildNodesByTagName(tag, "HiddenField");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         String name = Tool.getAttribute(node, "Name");
         String value = Tool.getValue(node);

         if(name != null) {
            elem.setHiddenField(name, value == null ? "" : value);
         }
      }
   }

   /**
    * Read the script run when the form of a field is submitted.
    */
   protected void readOnSubmit(FieldElementDef elem, Element tag) {
      Element node = Tool.getChildNodeByTagName(tag, "OnSubmit");

      if(node != null) {
         elem.setOnSubmit(Tool.decodeCDATA(Tool.getValue(node)));
      }
   }

   /**
    * Read the script run when a field is pressed.
    */
   protected void readOnMouseDown(FieldElementDef elem, Element tag) {
      Element node = Tool.getChildNodeByTagName(tag, "OnMouseDown");

      if(node != null) {
         elem.setOnMouseDown(Tool.decodeCDATA(Tool.getValue(node)));
      }
   }

   /**
    * Read the binding of a form field element (list, choice) from its
    * bindingAttr (or older filters) child.
    */
   protected void readBindingAttr(BindableFieldElementDef elem, Element tag)
      throws Exception
   {
      BindingAttr binding = readBindingAttr0(elem, tag);

      if(binding != null) {
         elem.setBindingAttr(binding);
      }
   }

   /**
    * Read the binding of a tabular element (form) from its bindingAttr (or
    * older filters) child.
    */
   protected void readBindingAttr(BindableTabularElementDef elem, Element tag)
      throws Exception
   {
      BindingAttr binding = readBindingAttr0(elem, tag);

      if(binding != null) {
         elem.setBindingAttr(binding);
      }
   }

   private BindingAttr readBindingAttr0(ReportElement elem, Element tag)
      throws Exception
   {
      Element node = Tool.getChildNodeByTagName(tag, "bindingAttr");

      if(node == null) {
         node = Tool.getChildNodeByTagName(tag, "filters");
      }

      return node == null ? null : (BindingAttr)
         getReportHelper(node, reportVersion, reportType).read(node, elem);
   }

   /**
    * Read the data of a table: a Table tag with the Rows, Cols, HeaderRow,
    * HeaderCol, TailRow and TailCol attributes, holding a TR tag a row and a
    * TD tag a cell, each read by readTableCell.
    */
   protected TableLens readTableLens(Element tag) throws Exception {
      DefaultTableLens table = new DefaultTableLens();
      String val;
      int rows = (val = Tool.getAttribute(tag, "Rows")) == null ? 0 :
         Integer.parseInt(val);
      int cols = (val = Tool.getAttribute(tag, "Cols")) == null ? 0 :
         Integer.parseInt(val);

      table.setDimension(rows, cols);

      if((val = Tool.getAttribute(tag, "HeaderRow")) != null) {
         table.setHeaderRowCount(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "HeaderCol")) != null) {
         table.setHeaderColCount(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "TailRow")) != null) {
         table.setTrailerRowCount(Integer.parseInt(val));
      }

      if((val = Tool.getAttribute(tag, "TailCol")) != null) {
         table.setTrailerColCount(Integer.parseInt(val));
      }

      NodeList trs = Tool.getChildNodesByTagName(tag, "TR");

      for(int r = 0; r < trs.getLength() && r < rows; r++) {
         NodeList tds = Tool.getChildNodesByTagName(trs.item(r), "TD");

         for(int c = 0; c < tds.getLength() && c < cols; c++) {
            readTableCell(table, r, c, (Element) tds.item(c));
         }
      }

      return table;
   }

   /**
    * Read the value of a table cell from its TD tag. A cell written with
    * Null="true" holds null.
    */
   protected void readTableCell(DefaultTableLens table, int r, int c,
                                Element elem) throws Exception
   {
      if(!"true".equals(Tool.getAttribute(elem, "Null"))) {
         String text = Tool.getValue(elem);
         table.setObject(r, c, text == null ? "" : Tool.decodeCDATA(text));
      }
   }

   private ReportElement element;
}
