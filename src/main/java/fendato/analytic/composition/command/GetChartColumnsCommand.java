package fendato.analytic.composition.command;

import fendato.sree.RepositoryEntry;
import fendato.uql.ColumnSelection;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GetChartColumnsCommand, get the related columns of reports.
 */
public class GetChartColumnsCommand extends ViewsheetCommand {
   /**
    * Get list of related reports.
    */
   public RepositoryEntry[] getReports() {
      return reports;
   }

   /**
    * Set list of related reports.
    */
   public void setReports(RepositoryEntry[] reports) {
      this.reports = (reports == null) ? new RepositoryEntry[0] : reports;
   }

   /**
    * Get the ColumnSelection for these related reports.
    */
   public ColumnSelection getColumnSelection() {
      return selection;
   }

   /**
    * Set the ColumnSelection for these related reports.
    */
   public void setColumnSelection(ColumnSelection sel) {
      this.selection = sel;
   }

   /**
    * Write the data contained in this command to XML.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      for(int i = 0; i < reports.length; i++) {
         reports[i].writeXML(writer);
      }

      if(selection != null) {
         writer.println("<selection>");
         selection.writeXML(writer);
         writer.println("</selection>");
      }
   }

   /**
    * Parse the data contained in this command from XML.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);
      NodeList entries = Tool.getChildNodesByTagName(root, "entry");
      reports = new RepositoryEntry[entries.getLength()];

      for(int i = 0; i < entries.getLength(); i++) {
         reports[i] = new RepositoryEntry();
         reports[i].parseXML((Element) entries.item(i));
      }

      Element selNode = Tool.getChildNodeByTagName(root, "selection");

      if(selNode != null) {
         selection = new ColumnSelection();
         selection.parseXML(Tool.getFirstChildNode(selNode));
      }
   }

   private RepositoryEntry[] reports = new RepositoryEntry[0];
   private ColumnSelection selection;
}
