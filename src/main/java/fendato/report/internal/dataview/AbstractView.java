package fendato.report.internal.dataview;

import fendato.report.ReportLog;
import fendato.util.XMLSerializable;

import java.io.Serializable;

/**
 * A named view of a data model: a source, a set of conditions, columns or
 * a summary that users pick to build a binding. Each view has a name and a
 * description and is read and written as XML.
 */
public abstract class AbstractView implements XMLSerializable, Cloneable, Serializable {
   /**
    * Get the name of the view.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name of the view.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the description of the view.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the description of the view.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Copy the view.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private String name = "";
   private String description = "";
}
