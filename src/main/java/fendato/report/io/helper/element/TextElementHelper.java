/*
 * Reads a text element from XML into a TextElementDef backed by a DefaultTextLens. After the
 * element and tab attributes and the text-specific flags, the body is CDATA-decoded into the lens.
 * Optional HighlightGroup, binding, Hyperlink and presenter children are then attached. The
 * protected child readers use only the first matching child and do nothing when it is absent, so
 * subclasses can override them one by one.
 */
package fendato.report.io.helper.element;

import fendato.report.Hyperlink;
import fendato.report.ReportSheet;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.table.PresenterRef;
import fendato.report.io.helper.BindingAttrHelper;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.HighlightGroupHelper;
import fendato.report.io.helper.HyperlinkHelper;
import fendato.report.lens.DefaultTextLens;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextElementHelper extends ElementHelper {
   @Override
   public Object read(Element elem, Object context) throws Exception {
      ReportSheet sheet = (ReportSheet)context;
      DefaultTextLens text = new DefaultTextLens();
      TextElementDef def = (TextElementDef)createElement(sheet);

      if(def == null) {
         def = new TextElementDef(sheet, text);
      }

      setElementAttributes(def, elem, sheet);
      setTabAttributes(def, elem);

      String value;

      // Justify and Orphan go through Boolean.valueOf, so only "true" in any letter case gives
      // true and any other present value gives false.
      if((value = Tool.getAttribute(elem, "Justify")) != null) {
         def.setJustify(Boolean.valueOf(value));
      }

      if((value = Tool.getAttribute(elem, "Orphan")) != null) {
         def.setOrphanControl(Boolean.valueOf(value));
      }

      if((value = Tool.getAttribute(elem, "TextID")) != null) {
         def.setTextID(value);
      }

      // TextAdvance must be an integer; a non-numeric value throws out of read.
      if((value = Tool.getAttribute(elem, "TextAdvance")) != null) {
         def.setTextAdvance(Integer.parseInt(value));
      }

      readProperties(def, elem);

      // The body is passed through Tool.decodeCDATA before it is stored in the lens, and the lens
      // is then set on the def.
      value = Tool.getValue(elem, false, false);
      text.setText(Tool.decodeCDATA(value));
      def.setTextLens(text);

      // The children are read in a fixed order after the text is set; the binding reader is the
      // only one given the def as context.
      setHighlight(def, elem);
      setFilters(def, elem);
      setHyperlink(def, elem);
      setPresenter(def, elem);

      return def;
   }

   protected void setPresenter(TextElementDef textElementDef, Element element) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(element, "presenter");

      if(list.getLength() > 0) {
         Element pnode = (Element) list.item(0);
         PresenterRef presenter = new PresenterRef();
         // The presenter child is parsed by PresenterRef.parseXML and then attached to the def.
         presenter.parseXML(pnode);
         textElementDef.setPresenter(presenter);
      }
   }

   protected void setHyperlink(TextElementDef obj, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "Hyperlink");

      if(list.getLength() > 0) {
         Element elem2 = (Element)list.item(0);
         HyperlinkHelper hyperlinkHelper = (HyperlinkHelper)getReportHelper(elem2,
            reportVersion, reportType);
         // The Hyperlink helper gets a null context, so it builds the link from the child element
         // alone.
         Hyperlink hyperlink = (Hyperlink)hyperlinkHelper.read(elem2, null);
         obj.setHyperlink(hyperlink);
      }
   }

   protected void setHighlight(TextElementDef obj, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "HighlightGroup");

      if(list.getLength() > 0) {
         Element elem2 = (Element)list.item(0);
         HighlightGroupHelper helper = (HighlightGroupHelper)getReportHelper(elem2,
            reportVersion, reportType);
         HighlightGroup hg = (HighlightGroup)helper.read(elem2, null);
         obj.setHighlightGroup(hg);
      }
   }

   protected void setFilters(TextElementDef obj, Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "bindingAttr");

      // A bindingAttr child wins; a "filters" child is consulted only when no bindingAttr child
      // exists, and its result must be a BindingAttr or the cast throws.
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
            BindingAttr filter = (BindingAttr)getReportHelper(elem2, reportVersion, reportType)
               .read(elem2, obj);
            obj.setBindingAttr(filter);
         }
      }
   }
}
