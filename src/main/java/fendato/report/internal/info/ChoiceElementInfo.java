package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class ChoiceElementInfo extends FieldElementInfo
   implements BindableInfo
{
   /**
    * Get this element info tag.
    */
   public String getTagName()
   {
      return "choiceElementInfo";
   }

   /**
    * Set the selected item of this element.
    * @param obj the selected object.
    */
   public void setSelectedItem(Object obj)
   {
      this.selectedItem = obj;
   }

   /**
    * Get the selected item of this element.
    */
   public Object getSelectedItem()
   {
      return selectedItem;
   }

   /**
    * Set the merged flag of this element.
    * @param merged the merged flag.
    */
   public void setMerged(boolean merged)
   {
      this.merged = merged;
   }

   /**
    * Get the merged flag of this element.
    * @return the merged flag of this choiceList
    */
   public boolean isMerged()
   {
      return merged;
   }

   /**
    * Set the choices of this element info.
    */
   public void setChoices(Object[] choices)
   {
      this.choices = choices;
   }

   /**
    * Get the choices of this element info.
    * @return an array of all the choices.
    */
   public Object[] getChoices()
   {
      return choices;
   }

   /**
    * Set the values of this element info.
    * @param values the array of all the values of the choices.
    */
   public void setValues(Object[] values)
   {
      this.values = values;
   }

   /**
    * Get the values of this element info.
    * @return values an array representing all the values of choices.
    */
   public Object[] getValues()
   {
      return values;
   }

   /**
    * Check if the source is blank.
    * @return <tt>true</tt> if blank, <tt>false</tt> otherwise.
    */
   public boolean isSourceBlank()
   {
      SourceAttr sattr = getSourceAttr();
      // Blank when there is no binding, no source, or the source itself reports blank.
      return sattr == null || sattr.isBlank();
   }

   /**
    * Get the source of the value list.
    */
   public SourceAttr getSourceAttr()
   {
      return (attr == null) ? null : attr.getSourceAttr();
   }

   /**
    * Set the binding source of this choice list.
    */
   public void setBindingAttr(BindingAttr attr)
   {
      this.attr = attr;
   }

   /**
    * Get the binding source of this choice list.
    */
   public BindingAttr getBindingAttr()
   {
      return attr;
   }

   protected void parseAttributes(Element elem) throws Exception
   {
      super.parseAttributes(elem);
      // Matched without regard to case, so "TRUE" also sets merged. The checkbox selected flag
      // requires exact "true".
      setMerged("true".equalsIgnoreCase(Tool.getAttribute(elem, "merged")));
   }

   /**
    * Parse the contents of the xml element.
    * @param elem xml element from which contents are parsed.
    */
   public void parseContents(Element elem) throws Exception
   {
      super.parseContents(elem);

      Element tag = Tool.getChildNodeByTagName(elem, "selectedItem");

      if(tag != null)
      {
         // After parsing, the selected item is text, whatever type it had when it was written.
         selectedItem = Tool.getValue(tag);
      }

      Element attrElem = Tool.getChildNodeByTagName(elem, "bindingAttr");

      // A binding is always present after parsing, even without a bindingAttr element.
      // writeContents will then write one.
      if(attr == null)
      {
         attr = new BindingAttr();
      }

      if(attrElem != null)
      {
         attr.parseXML(attrElem);
      }

      Element vtag = Tool.getChildNodeByTagName(elem, "values");

      // Values are replaced only when the element is present, otherwise the previous array is
      // kept.
      if(vtag != null)
      {
         ItemList list = new ItemList();
         list.parseXML(vtag);
         values = new Object[list.size()];

         for(int i = 0; i < list.size(); i++)
         {
            values[i] = list.getItem(i);
         }
      }

      Element itag = Tool.getChildNodeByTagName(elem, "choices");

      if(itag != null)
      {
         ItemList list = new ItemList();
         list.parseXML(itag);
         choices = new Object[list.size()];

         for(int i = 0; i < list.size(); i++)
         {
            choices[i] = list.getItem(i);
         }
      }
   }

   protected void writeAttributes(PrintWriter writer)
   {
      super.writeAttributes(writer);
      writer.print(" merged=\"" + merged + "\"");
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

      // Written through its string form inside CDATA, so that string must not contain "]]>".
      if(selectedItem != null)
      {
         writer.print("<selectedItem>");
         writer.print("<![CDATA[");
         writer.print(selectedItem);
         writer.print("]]>");
         writer.print("</selectedItem>");
      }

      // Empty arrays are not written. Reading back keeps whatever array was there before, so an
      // empty array and null do not round-trip distinctly.
      if(values != null && values.length > 0)
      {
         ItemList list = new ItemList("values");

         for(int i = 0; i < values.length; i++)
         {
            list.addItem(values[i]);
         }

         list.writeXML(writer);
      }

      if(choices != null && choices.length > 0)
      {
         ItemList list = new ItemList("choices");

         for(int i = 0; i < choices.length; i++)
         {
            list.addItem(choices[i]);
         }

         list.writeXML(writer);
      }

      if(attr != null) {
         attr.writeXML(writer);
      }
   }

   /**
    * Clones the element info.
    * @return a clone of this instance.
    */
   public Object clone() {
      try {
         ChoiceElementInfo einfo = (ChoiceElementInfo) super.clone();

         // The arrays are copied so the two infos can be resized or reassigned independently. The
         // elements inside them are shared.
         if(values != null) {
            einfo.values = values.clone();
         }

         if(choices != null) {
            einfo.choices = choices.clone();
         }

         if(attr != null) {
            einfo.attr = (BindingAttr) attr.clone();
         }

         return einfo;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Clears the element info fields.
    */
   public void clear() {
      super.clear();
      
      selectedItem = null;
      // After clear, values and choices are empty arrays rather than null, and the binding is null
      // until the next parseContents creates one.
      values = new String[0];
      choices = new String[0];
      attr = null;
   }

   private Object selectedItem;
   private Object[] values;
   private Object[] choices;
   private BindingAttr attr;
   private boolean merged;
}
