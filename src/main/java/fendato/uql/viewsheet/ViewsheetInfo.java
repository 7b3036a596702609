package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ViewsheetInfo holds the settings of a viewsheet as a whole: how its data
 * is materialized (the materialized view type and the identities whose
 * views are built by the schedule), whether it is shown on the report
 * portal or as part of a composed dashboard, and the shared filters, each
 * selection assembly of the viewsheet that shares its selection with the
 * assemblies of the same filter id in other viewsheets.
 */
public class ViewsheetInfo implements AssetObject {
   /**
    * Create the settings of a new viewsheet: not materialized, shown on
    * the report portal.
    */
   public ViewsheetInfo() {
      super();
   }

   /**
    * Get the materialized view type: 0 none, 1 shared, 2 embedded.
    */
   public int getMVType() {
      return mvType;
   }

   /**
    * Set the materialized view type.
    */
   public void setMVType(int mvType) {
      this.mvType = mvType;
   }

   /**
    * Get the identities the materialized views are built for.
    */
   public Identity[] getScheduleIdentities() {
      return identities;
   }

   /**
    * Set the identities the materialized views are built for.
    */
   public void setScheduleIdentities(Identity[] identities) {
      this.identities = identities == null ? new Identity[0] : identities;
   }

   /**
    * Check if the viewsheet is listed on the report portal.
    */
   public boolean isOnReport() {
      return onReport;
   }

   /**
    * Set whether the viewsheet is listed on the report portal.
    */
   public void setOnReport(boolean onReport) {
      this.onReport = onReport;
   }

   /**
    * Check if the viewsheet is a composed dashboard.
    */
   public boolean isComposedDashboard() {
      return composed;
   }

   /**
    * Set whether the viewsheet is a composed dashboard.
    */
   public void setComposedDashboard(boolean composed) {
      this.composed = composed;
   }

   /**
    * Get the shared filter id of an assembly, or null if it shares none.
    */
   public String getFilterID(String assembly) {
      return assembly == null ? null : (String) filters.get(assembly);
   }

   /**
    * Set the shared filter id of an assembly; null to share none.
    */
   public void setFilterID(String assembly, String id) {
      if(id == null) {
         filters.remove(assembly);
      }
      else {
         filters.put(assembly, id);
      }
   }

   /**
    * Get the assembly of the viewsheet that has a shared filter id, or
    * null.
    */
   public String getFilterColumn(String id) {
      for(Enumeration keys = filters.keys(); keys.hasMoreElements();) {
         String assembly = (String) keys.nextElement();

         if(filters.get(assembly).equals(id)) {
            return assembly;
         }
      }

      return null;
   }

   /**
    * Write the settings.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<viewsheetInfo mvType=\"" + mvType + "\" onReport=\"" + onReport +
                     "\" composedDashboard=\"" + composed + "\">");

      for(int i = 0; i < identities.length; i++) {
         writer.println("<identity type=\"" + identities[i].getType() + "\"><![CDATA[" +
                        identities[i].getName() + "]]></identity>");
      }

      for(Enumeration keys = filters.keys(); keys.hasMoreElements();) {
         String assembly = (String) keys.nextElement();
         writer.println("<filter id=\"" + Tool.escape((String) filters.get(assembly)) +
                        "\"><![CDATA[" + assembly + "]]></filter>");
      }

      writer.println("</viewsheetInfo>");
   }

   /**
    * Read the settings written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "mvType");
      mvType = val == null ? 0 : Integer.parseInt(val);
      onReport = !"false".equals(Tool.getAttribute(elem, "onReport"));
      composed = "true".equals(Tool.getAttribute(elem, "composedDashboard"));
      NodeList list = Tool.getChildNodesByTagName(elem, "identity");
      identities = new Identity[list.getLength()];

      for(int i = 0; i < identities.length; i++) {
         Element node = (Element) list.item(i);
         identities[i] = new DefaultIdentity(Tool.getValue(node),
            Integer.parseInt(Tool.getAttribute(node, "type")));
      }

      filters.clear();
      list = Tool.getChildNodesByTagName(elem, "filter");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         filters.put(Tool.getValue(node), Tool.getAttribute(node, "id"));
      }
   }

   /**
    * Clone the settings.
    */
   @Override
   public Object clone() {
      try {
         ViewsheetInfo info = (ViewsheetInfo) super.clone();
         info.identities = identities.clone();
         info.filters = (Hashtable) filters.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private int mvType;
   private Identity[] identities = new Identity[0];
   private boolean onReport = true;
   private boolean composed;
   private Hashtable filters = new Hashtable();
}
