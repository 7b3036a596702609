package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class CheckBoxElementInfo extends FieldElementInfo
{
   /**
    * Get this element info tag.
    */
   public String getTagName()
   {
      return "checkBoxElementInfo";
   }

   /**
    * Set the text of this element info.
    * @param text this element info value.
    */
   public void setText(String text)
   {
      this.text = text;
   }

   /**
    * Get the text of this element info.
    * @return the text of this element info value.
    */
   public String getText()
   {
      return text;
   }

   /**
    * Set the checkBox selection.
    * @param selected selection of checkBox.
    */
   public void setSelected(boolean selected)
   {
      this.selected = selected;
   }

   /**
    * Get the selected property of this element info.
    * @return selected boolean flag.
    */
   public boolean isSelected()
   {
      return selected;
   }

   /**
    * Parse the attributes of the xml element.
    * @param elem xml element from which attributes are parsed.
    */
   public void parseAttributes(Element elem) throws Exception
   {
      super.parseAttributes(elem);
      // Anything but exactly "true", including a missing attribute, sets selected to false.
      selected = "true".equals(Tool.getAttribute(elem, "selected"));
   }

   /**
    * Parse the contents of the xml element.
    * @param elem xml element from which contents are parsed.
    */
   public void parseContents(Element elem) throws Exception
   {
      super.parseContents(elem);

      Element tag = Tool.getChildNodeByTagName(elem, "text");

      // An empty text element becomes "" rather than null. This keeps it distinct from a missing
      // element, which leaves text unchanged.
      if (tag != null)
      {
         text = (Tool.getValue(tag) == null) ? "" : Tool.getValue(tag);
      }
   }

   /**
    * When overriding this method to write new attributes, you need to
    * call super.writeAttribute(...) first, then write new attributes,
    * same as parseAttributes(...). You don't have to override this method
    * if only add new contents in the element.
    * @param writer the specified print writer.
    */
   public void writeAttributes(PrintWriter writer)
   {
      super.writeAttributes(writer);
      // selected is always written, even when false.
      writer.print(" selected=\"" + selected + "\"");
   }


   /**
    * When overriding this method to write new contents, you need to
    * call super.writeContents(...) first, then write new contents,
    * same as parseContents(...). You don't have to override this method
    * if only add new attributes in the element.
    * @param writer the specified print writer.
    */
   public void writeContents(PrintWriter writer)
   {
      super.writeContents(writer);

      // Text is written unescaped inside CDATA, so it must not contain "]]>". A null text writes
      // nothing.
      if(text != null)
      {
         writer.print("<text>");
         writer.print("<![CDATA[");
         writer.print(text);
         writer.print("]]>");
         writer.print("</text>");
      }
   }

   public Object clone()
   {
      try
      {
         // The text string is shared with the original, which is fine because strings are
         // immutable.
         return (CheckBoxElementInfo) super.clone();
      }
      catch(Exception ex)
      {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Remove all the element's info from this element info object.
    */
   public void clear()
   {
      super.clear();
      // Resets to the same state a missing selected attribute would parse to.
      selected = false;
      text = null;
   }

   protected String text;
   protected boolean selected;
}
