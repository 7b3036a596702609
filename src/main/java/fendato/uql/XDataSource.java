package fendato.uql;

import fendato.report.ReportLog;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XDataSource is the definition of a data source in the data source
 * registry. The subclasses hold the settings of each kind of source; the
 * type names the kind and selects its query handler.
 */
public abstract class XDataSource implements Cloneable, Serializable {
   public static final String JDBC = "jdbc";
   public static final String XML = "xml";
   public static final String TEXT = "text";
   public static final String SOAP = "soap";
   public static final String EJB = "ejb";
   public static final String CORBA = "corba";
   public static final String OBJECT = "object";

   /**
    * Create a data source of the type.
    */
   protected XDataSource(String type) {
      this.type = type;
   }

   /**
    * Get the type of the data source.
    */
   public String getType() {
      return type;
   }

   /**
    * Get the data source name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the data source name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get the folders the queries of the data source are listed in.
    */
   public String[] getFolders() {
      String[] arr = new String[folders.size()];
      folders.copyInto(arr);
      return arr;
   }

   /**
    * Remove a folder.
    */
   public void removeFolder(String folder) {
      folders.removeElement(folder);
   }

   /**
    * Get the parameters the user must give to connect, or null if none.
    */
   public UserVariable[] getParameters() {
      return null;
   }

   /**
    * Read the settings common to all data sources from the definition
    * element. Subclasses read their own settings and call this method.
    */
   public void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "description");

      if(list != null && list.getLength() > 0) {
         desc = Tool.getValue(list.item(0));
      }

      folders = new Vector();
      list = Tool.getChildNodesByTagName(elem, "folder");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         folders.addElement(Tool.getValue(list.item(i)));
      }
   }

   /**
    * Write the settings common to all data sources, inside the definition
    * element the subclass has opened.
    */
   public void writeXML(PrintWriter writer) {
      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(int i = 0; i < folders.size(); i++) {
         writer.println("<folder><![CDATA[" + folders.elementAt(i) + "]]></folder>");
      }
   }

   /**
    * Clone the data source.
    */
   @Override
   public Object clone() {
      try {
         XDataSource ds = (XDataSource) super.clone();
         ds.folders = (Vector) folders.clone();
         return ds;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the data source name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String type;
   private String name;
   private String desc;
   private Vector folders = new Vector();
}
