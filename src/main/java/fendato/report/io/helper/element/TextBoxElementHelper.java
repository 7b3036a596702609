/*
 * Reads a text box element from XML into a TextBoxElementDef whose text is held in a
 * DefaultTextLens. read applies the shared element and painter attributes first. Next come the box
 * styling (border, shape, padding, borders, border color, corner size), the properties and the
 * body text. The optional highlight, binding and presenter children are attached last. Each child
 * reader uses only the first matching child and does nothing when there is none.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.TextBoxElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.info.TextBoxElementInfo;
import fendato.report.internal.table.PresenterRef;
import fendato.report.io.helper.BindingAttrHelper;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.HighlightGroupHelper;
import fendato.report.lens.DefaultTextLens;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextBoxElementHelper extends ElementHelper {
   @Override
   public Object read(Element elem, Object context) throws Exception {
      ReportSheet sheet = (ReportSheet)context;
      // The lens is made before the def so it can back a newly built def; it is filled with the
      // body and set on the def later even when createElement returned a def.
      DefaultTextLens text = new DefaultTextLens();
      TextBoxElementDef def = (TextBoxElementDef)createElement(sheet);

      if(def == null) {
         def = new TextBoxElementDef(sheet, text);
      }

      setElementAttributes(def, elem, sheet);
      setPainterAttributes(def, elem);

      String value;

      if((value = Tool.getAttribute(elem, "Border")) != null) {
         def.setBorder(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Shape")) != null) {
         def.setShape(Integer.parseInt(value));
      }

      // Justify and Shadow go through Boolean.valueOf, so only "true" in any case gives true.
      if((value = Tool.getAttribute(elem, "Justify")) != null) {
         def.setJustify(Boolean.valueOf(value));
      }

      if((value = Tool.getAttribute(elem, "Shadow")) != null) {
         def.setShadow(Boolean.valueOf(value));
      }

      if((value = Tool.getAttribute(elem, "TextAlignment")) != null) {
         def.setTextAlignment(Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Padding")) != null) {
         // Padding and Borders both take four comma-separated integers in Insets order top, left,
         // bottom, right, e.g. "2,4,2,4".
         String borders[] = Tool.split(value, ',');
         def.setPadding(new Insets(Integer.parseInt(borders[0]),
                                   Integer.parseInt(borders[1]),
                                   Integer.parseInt(borders[2]),
                                   Integer.parseInt(borders[3])));
      }

      if((value = Tool.getAttribute(elem, "Borders")) != null) {
         String borders[] = Tool.split(value, ',');
         def.setBorders(new Insets(Integer.parseInt(borders[0]),
                                   Integer.parseInt(borders[1]),
                                   Integer.parseInt(borders[2]),
                                   Integer.parseInt(borders[3])));
      }

      // BorderColor is one decimal RGB integer passed to Color(int).
      if((value = Tool.getAttribute(elem, "BorderColor")) != null) {
         def.setBorderColor(new Color(Integer.parseInt(value)));
      }

      // The corner size is set only when both CornerWidth and CornerHeight are present; a lone
      // width or a lone height is ignored.
      String sizeWidth = Tool.getAttribute(elem, "CornerWidth");

      if(sizeWidth != null) {
         String size2Height = Tool.getAttribute(elem, "CornerHeight");

         if(size2Height != null) {
            def.setCornerSize(new Dimension(Integer.parseInt(sizeWidth), Integer.parseInt(size2Height)));
         }
      }

      if((value = Tool.getAttribute(elem, "TextID")) != null) {
         def.setTextID(value);
      }

      readProperties(def, elem);

      value = Tool.getValue(elem, false, false);

      if(value == null) {
         value = "";
      }

      // The body goes into the lens, the lens is installed, and the same text is copied to the
      // element info, which must be a TextBoxElementInfo or the cast throws.
      text.setText(value);
      def.setTextLens(text);
      ((TextBoxElementInfo)def.getElementInfo()).setText(text.getText());
      // The child readers run after the text is set, and the binding reader receives the def as
      // its context.
      setHighlight(def, elem);
      setFilters(def, elem);
      setPresenter(def, elem);

      return def;
   }

   private void setHighlight(TextBoxElementDef obj, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "HighlightGroup");

      // Only the first HighlightGroup child is read; resetHighlight runs right after the group is
      // installed.
      if(list.getLength() > 0) {
         Element elem2 = (Element)list.item(0);
         HighlightGroupHelper helper = (HighlightGroupHelper)getReportHelper(elem2,
            reportVersion, reportType);
         HighlightGroup hg = (HighlightGroup)helper.read(elem2, null);
         obj.setHighlightGroup(hg);
         obj.resetHighlight();
      }
   }

   protected void setPresenter(TextBoxElementDef textBoxElementDef, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "presenter");

      if(list.getLength() > 0) {
         Element pnode = (Element) list.item(0);
         // The first presenter child is parsed by PresenterRef.parseXML and attached as is.
         PresenterRef presenter = new PresenterRef();
         presenter.parseXML(pnode);
         textBoxElementDef.setPresenter(presenter);
      }
   }

   private void setFilters(TextBoxElementDef obj, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "bindingAttr");

      // A bindingAttr child takes precedence; a "filters" child is read only when there is no
      // bindingAttr child, and whichever is read gets the def as its context.
      if(list.getLength() > 0) {
         Element elem2 = (Element)list.item(0);
         BindingAttrHelper helper = (BindingAttrHelper)getReportHelper(elem2,
            reportVersion, reportType);
         BindingAttr filter = (BindingAttr)helper.read(elem2, obj);
         obj.setBindingAttr(filter);
      }
      else {
         list = Tool.getChildNodesByTagName(elem, "filters");

         if(list.getLength() > 0) {
            Element elem2 = (Element)list.item(0);
            // This helper is not cast to BindingAttrHelper, but its result must still be a
            // BindingAttr or the cast throws.
            BindingAttr filter = (BindingAttr)getReportHelper(elem2, reportVersion, reportType)
               .read(elem2, obj);
            obj.setBindingAttr(filter);
         }
      }
   }
}
