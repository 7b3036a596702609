package fendato.sree.web.dashboard;

import fendato.sree.ViewsheetEntry;
import fendato.util.Tool;

import java.io.PrintWriter;

import javax.servlet.ServletConfig;

import org.w3c.dom.Element;

/**
 * A dashboard that shows one viewsheet.
 */
public class VSDashboard implements Dashboard {
   /**
    * Create a viewsheet dashboard with no viewsheet.
    */
   public VSDashboard() {
   }

   /**
    * Get the type, Dashboard.VSDASHBOARD.
    */
   public String getType() {
      return VSDASHBOARD;
   }

   /**
    * A viewsheet dashboard is not composed of portlets.
    */
   public boolean isComposable() {
      return false;
   }

   /**
    * A viewsheet dashboard needs no servlet configuration.
    */
   public void setServletConfig(ServletConfig config) {
   }

   /**
    * Get the viewsheet shown, null if none is set.
    */
   public ViewsheetEntry getViewsheet() {
      return viewsheet;
   }

   /**
    * Set the viewsheet shown.
    */
   public void setViewsheet(ViewsheetEntry viewsheet) {
      this.viewsheet = viewsheet;
   }

   /**
    * Get the dashboard description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the dashboard description.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Write the dashboard.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<dashboard class=\"" + getClass().getName() + "\">");

      if(description != null) {
         writer.print("<description><![CDATA[" + description + "]]></description>");
      }

      if(viewsheet != null) {
         writer.print("<viewsheet path=\"" + Tool.escape(viewsheet.getPath()) +
                      "\" snapshot=\"" + viewsheet.isSnapshot() + "\"");

         if(viewsheet.getOwner() != null) {
            writer.print(" owner=\"" + Tool.escape(viewsheet.getOwner()) + "\"");
         }

         if(viewsheet.getIdentifier() != null) {
            writer.print(" identifier=\"" +
                         Tool.escape(viewsheet.getIdentifier()) + "\"");
         }

         writer.print("/>");
      }

      writer.print("</dashboard>");
   }

   /**
    * Read the dashboard.
    */
   public void parseXML(Element elem) throws Exception {
      Element delem = Tool.getChildNodeByTagName(elem, "description");
      description = delem == null ? null : Tool.getValue(delem);
      Element velem = Tool.getChildNodeByTagName(elem, "viewsheet");
      viewsheet = null;

      if(velem != null) {
         String path = Tool.getAttribute(velem, "path");
         String owner = Tool.getAttribute(velem, "owner");
         viewsheet = owner == null ? new ViewsheetEntry(path) :
            new ViewsheetEntry(path, owner);
         String identifier = Tool.getAttribute(velem, "identifier");

         if(identifier != null) {
            viewsheet.setIdentifier(identifier);
         }

         viewsheet.setSnapshot("true".equals(Tool.getAttribute(velem, "snapshot")));
      }
   }

   private ViewsheetEntry viewsheet;
   private String description;
}
