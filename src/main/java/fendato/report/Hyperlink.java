package fendato.report;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A hyperlink of an element or a cell: the link (a URL, a report path or
 * an anchor starting with #), the link type, and the parameters passed
 * with the link, each taken from a field (column) of the data.
 */
public class Hyperlink implements Serializable, Cloneable {
   /**
    * Create an empty hyperlink.
    */
   public Hyperlink() {
   }

   /**
    * Create a hyperlink.
    * @param link the link.
    * @param type the link type.
    */
   public Hyperlink(String link, int type) {
      this.link = link;
      this.type = type;
   }

   /**
    * Get the link.
    */
   public String getLink() {
      return link;
   }

   /**
    * Set the link.
    */
   public void setLink(String link) {
      this.link = link;
   }

   /**
    * Get the link type.
    */
   public int getLinkType() {
      return type;
   }

   /**
    * Set the link type.
    */
   public void setLinkType(int type) {
      this.type = type;
   }

   /**
    * Get the target frame, null for the current one.
    */
   public String getTargetFrame() {
      return frame;
   }

   /**
    * Set the target frame.
    */
   public void setTargetFrame(String frame) {
      this.frame = frame;
   }

   /**
    * Get the tool tip.
    */
   public String getToolTip() {
      return tip;
   }

   /**
    * Set the tool tip.
    */
   public void setToolTip(String tip) {
      this.tip = tip;
   }

   /**
    * Check if the parameters of the report are passed with the link.
    */
   public boolean isSendReportParameters() {
      return sendParams;
   }

   /**
    * Set if the parameters of the report are passed with the link.
    */
   public void setSendReportParameters(boolean send) {
      this.sendParams = send;
   }

   /**
    * Check if the linked report runs without prompting for parameters.
    */
   public boolean isDisablePrompting() {
      return noPrompt;
   }

   /**
    * Set if the linked report runs without prompting for parameters.
    */
   public void setDisablePrompting(boolean noPrompt) {
      this.noPrompt = noPrompt;
   }

   /**
    * Get the field (column) a parameter takes its value from.
    */
   public String getParameterField(String name) {
      return (String) params.get(name);
   }

   /**
    * Set the field (column) a parameter takes its value from, null removes
    * the parameter.
    */
   public void setParameterField(String name, String field) {
      if(field == null) {
         params.remove(name);
         names.removeElement(name);
      }
      else {
         if(!params.containsKey(name)) {
            names.addElement(name);
         }

         params.put(name, field);
      }
   }

   /**
    * Get the parameter names, in the order they were added.
    */
   public Enumeration getParameterNames() {
      return names.elements();
   }

   /**
    * Write the hyperlink as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Hyperlink Link=\"" + escape(link) + "\" LinkType=\"" + type +
                   "\" SendReportParameters=\"" + sendParams +
                   "\" DisablePrompting=\"" + noPrompt + "\"");

      if(frame != null) {
         writer.print(" TargetFrame=\"" + escape(frame) + "\"");
      }

      if(tip != null) {
         writer.print(" ToolTip=\"" + escape(tip) + "\"");
      }

      writer.println(">");

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.elementAt(i);
         writer.println("<ParameterField Name=\"" + escape(name) + "\" Field=\"" +
                        escape((String) params.get(name)) + "\"/>");
      }

      writer.println("</Hyperlink>");
   }

   /**
    * Read the hyperlink from XML written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      link = attr(elem, "Link");
      String val = attr(elem, "LinkType");
      type = val == null ? 0 : Integer.parseInt(val);
      sendParams = "true".equals(attr(elem, "SendReportParameters"));
      noPrompt = "true".equals(attr(elem, "DisablePrompting"));
      frame = attr(elem, "TargetFrame");
      tip = attr(elem, "ToolTip");
      params.clear();
      names.removeAllElements();
      NodeList list = elem.getElementsByTagName("ParameterField");

      for(int i = 0; i < list.getLength(); i++) {
         Element pelem = (Element) list.item(i);
         setParameterField(attr(pelem, "Name"), attr(pelem, "Field"));
      }
   }

   private static String attr(Element elem, String name) {
      return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
   }

   static String escape(String str) {
      if(str == null) {
         return "";
      }

      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         switch(c) {
         case '<': buf.append("&lt;"); break;
         case '>': buf.append("&gt;"); break;
         case '&': buf.append("&amp;"); break;
         case '"': buf.append("&quot;"); break;
         default: buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Make a copy with its own parameters.
    */
   @Override
   public Object clone() {
      try {
         Hyperlink copy = (Hyperlink) super.clone();
         copy.params = (Hashtable) params.clone();
         copy.names = (Vector) names.clone();
         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * A hyperlink resolved for one row of data: the link, its type and the
    * values of its parameters.
    */
   public static class Ref implements Serializable, Cloneable {
      /**
       * Create an empty reference.
       */
      public Ref() {
      }

      /**
       * Create a reference of a hyperlink without parameter values.
       */
      public Ref(Hyperlink link) {
         setLinkData(link);
      }

      /**
       * Create a reference of a hyperlink with the parameter values taken
       * from a map of field names to values.
       */
      public Ref(Hyperlink link, Map values) {
         setLinkData(link);
         setParameters(values, link);
      }

      /**
       * Create a reference of a hyperlink (a drill path) for a cell of a
       * table: the parameters take the values of the cell's row.
       */
      public Ref(Hyperlink link, TableLens table, int row, int col) {
         setLinkData(link, table, row);
      }

      /**
       * Copy the link, type and options of a hyperlink.
       */
      private void setLinkData(Hyperlink link) {
         this.link = link.getLink();
         this.type = link.getLinkType();
         this.frame = link.getTargetFrame();
         this.tip = link.getToolTip();
         this.sendParams = link.isSendReportParameters();
         this.noPrompt = link.isDisablePrompting();
      }

      /**
       * Take the link of a hyperlink and its parameter values from a row of
       * a table: each parameter gets the value of the column named by its
       * field.
       */
      public void setLinkData(Hyperlink link, TableLens table, int row) {
         setLinkData(link);

         for(Enumeration e = link.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String field = link.getParameterField(name);

            for(int c = 0; c < table.getColCount(); c++) {
               Object hdr = table.getColumnIdentifier(c);

               if(hdr == null && table.getHeaderRowCount() > 0) {
                  hdr = table.getObject(0, c);
               }

               if(hdr != null && hdr.toString().equals(field)) {
                  setParameter(name, table.getObject(row, c));
                  break;
               }
            }
         }
      }

      /**
       * Set the parameter values of a hyperlink from a map of field names to
       * values.
       */
      public void setParameters(Map values, Hyperlink link) {
         if(values == null) {
            return;
         }

         for(Enumeration e = link.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String field = link.getParameterField(name);

            if(values.containsKey(field)) {
               setParameter(name, values.get(field));
            }
         }
      }

      /**
       * Get the link.
       */
      public String getLink() {
         return link;
      }

      /**
       * Set the link.
       */
      public void setLink(String link) {
         this.link = link;
      }

      /**
       * Get the link type.
       */
      public int getLinkType() {
         return type;
      }

      /**
       * Set the link type.
       */
      public void setLinkType(int type) {
         this.type = type;
      }

      /**
       * Get the name of the reference.
       */
      public String getName() {
         return name;
      }

      /**
       * Set the name of the reference.
       */
      public void setName(String name) {
         this.name = name;
      }

      /**
       * Get the target frame.
       */
      public String getTargetFrame() {
         return frame;
      }

      /**
       * Get the tool tip.
       */
      public String getToolTip() {
         return tip;
      }

      /**
       * Check if the report parameters are passed with the link.
       */
      public boolean isSendReportParameters() {
         return sendParams;
      }

      /**
       * Check if the linked report runs without prompting.
       */
      public boolean isDisablePrompting() {
         return noPrompt;
      }

      /**
       * Get a parameter value.
       */
      public Object getParameter(String name) {
         Object val = values.get(name);
         return NULL.equals(val) ? null : val;
      }

      /**
       * Set a parameter value.
       */
      public void setParameter(String name, Object val) {
         if(!values.containsKey(name)) {
            order.addElement(name);
         }

         values.put(name, val == null ? NULL : val);
      }

      /**
       * Get the parameter names, in the order they were set.
       */
      public Enumeration getParameterNames() {
         return order.elements();
      }

      /**
       * Make a copy with its own parameter values.
       */
      @Override
      public Object clone() {
         try {
            Ref copy = (Ref) super.clone();
            copy.values = (Hashtable) values.clone();
            copy.order = (Vector) order.clone();
            return copy;
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private static final String NULL = "__null__";
      private String link;
      private int type;
      private String name;
      private String frame;
      private String tip;
      private boolean sendParams;
      private boolean noPrompt;
      private Hashtable values = new Hashtable();
      private Vector order = new Vector();
   }

   private String link;
   private int type;
   private String frame;
   private String tip;
   private boolean sendParams;
   private boolean noPrompt;
   private Hashtable params = new Hashtable();
   private Vector names = new Vector();
}
