package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.ResizeVSGridCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The resize viewsheet event class.
 */
public class ResizeViewsheetEvent extends ViewsheetEvent {
   /**
    * Create a new instance of ResizeViewsheetEvent.
    */
   public ResizeViewsheetEvent() {
      super();
   }

   /**
    * Create a new instance of ResizeViewsheetEvent.
    * @param type the event type, row resize or col resize.
    * @param nodes the grids to be resized.
    * @param i the new length of the grids.
    */
   public ResizeViewsheetEvent(String type, List nodes, int i) {
      this();

      // The nodes are kept in a field rather than the property map. writeContents and
      // parseContents carry them across serialization.
      this.resizeNodes = nodes;
      put("type", type);
      put("length", i + "");
   }

   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Resize Grid");
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event
    * @param rvs the specified runtime viewsheet.
    * @param cmd the specified asset command.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String type = (String) get("type");
      String slen = (String) get("length");
      // Without "length", each node value is itself the size and its list index is the row or
      // column. Nodes [20, 30] give row 0 height 20 and row 1 height 30. With length 50, nodes [2,
      // 5] give rows 2 and 5 height 50.
      int len = slen != null ? Integer.parseInt(slen) : 0;
      boolean result = true;

      for(int i = 0; i < resizeNodes.size(); i++) {
         int node = ((Integer) resizeNodes.get(i)).intValue();

         // Any type other than "GRID_ROW_RESIZE" is handled as a column resize.
         if(type.equals("GRID_ROW_RESIZE")) {
            if(slen != null) {
               // The setter is called before the && test, so every node is applied even after an
               // earlier one fails.
               result = vs.setRowHeight(node, len) && result;
            }
            else {
               result = vs.setRowHeight(i, node) && result;
            }
         }
         else {
            if(slen != null) {
               result = vs.setColWidth(node, len) && result;
            }
            else {
               result = vs.setColWidth(i, node) && result;
            }
         }
      }

      // The grid command is sent only when every node succeeded. Length goes as null in index
      // mode.
      if(result) {
         cmd.addCommand(new ResizeVSGridCommand(type, resizeNodes,
            slen != null ? new Integer(len) : null));
      }
      else {
         String msg = Catalog.getCatalog().getString(
            "common.composition.event.resizeWorksheetFailed");
         MessageCommand comm = new MessageCommand(msg, MessageCommand.WARNING);
         cmd.addCommand(comm);
      }
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(resizeNodes != null) {
         writer.println("<resizeNodes>");

         for(int i = 0; i < resizeNodes.size(); i++) {
            int node = ((Integer) resizeNodes.get(i)).intValue();
            // Each node becomes one element, which parseContents reads back as an Integer.
            writer.println("<resizeNode><![CDATA[" + node + "]]></resizeNode>");
         }

         writer.println("</resizeNodes>");
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element nlist = Tool.getChildNodeByTagName(elem, "resizeNodes");

      if(nlist != null) {
         // The list is replaced only when the element is present.
         resizeNodes = new Vector();

         NodeList nodes = Tool.getChildNodesByTagName(nlist, "resizeNode");

         for(int i = 0; i < nodes.getLength(); i++) {
            // A non-numeric value throws NumberFormatException.
            resizeNodes.add(new Integer(Tool.getValue((Element) nodes.item(i))));
         }
      }
   }

   private List resizeNodes;
}
