package fendato.analytic.adhoc.info;

import fendato.report.internal.info.TextElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TextProperties stores all the properties of a Text element
 * no matter what Text element is.
 *
 */
public class TextProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public TextProperties(TextElementInfo info) {
      super(info);
   }

   public String getTagName() {
      return "textProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      TextElementInfo tdi = (TextElementInfo)info;
      writer.print(" justify=\"" + tdi.isJustify() + "\"");
      writer.print(" textAdvance=\"" + tdi.getTextAdvance() + "\"");
      writer.print(" orphan=\"" + tdi.isOrphanControl() + "\"");
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      TextElementInfo tdi = (TextElementInfo)info;
      String text = tdi.getText();

      if( text !=null ) {
	 writer.print("<text>");
	 writer.print("<![CDATA[");
	 writer.print(text.replace("]]>", "]]]]><![CDATA[>"));
	 writer.print("]]>");
	 writer.print("</text>");
      }
   }

   /**
    * Parse the attributes of the element.
    * @param elem XML element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      TextElementInfo tdi = (TextElementInfo)info;
      String attr = "";

      if( (attr=Tool.getAttribute(elem, "justify")) != null) {
	 tdi.setJustify(attr.equalsIgnoreCase("true"));
      }

      if( (attr=Tool.getAttribute(elem, "textAdvance")) != null ) {
	 tdi.setTextAdvance(Integer.parseInt(attr));
      }

      if( (attr=Tool.getAttribute(elem, "orphan")) != null ) {
	 tdi.setOrphanControl(attr.equalsIgnoreCase("true"));
      }
   }

   /**
    * Parse the content of the element.
    * @param elem XML element.
    */
   protected void parseContents(Element elem) throws Exception {
      TextElementInfo tdi = (TextElementInfo)info;

      NodeList nl = Tool.getChildNodesByTagName(elem,"text");
      String s = null;

      if( nl != null && nl.getLength()>0) {
	 s = Tool.getValue(nl.item(0));
      }

      tdi.setText(s);
    }
}
