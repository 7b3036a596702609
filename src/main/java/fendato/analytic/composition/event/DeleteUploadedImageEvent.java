package fendato.analytic.composition.event;

import fendato.analytic.adhoc.info.ImageTreeModel;
import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetImageTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Removes an uploaded image from the viewsheet and sends back the rebuilt image tree.
 */
public class DeleteUploadedImageEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public DeleteUploadedImageEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name - the name of the uploaded image to remove.
    */
   public DeleteUploadedImageEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * If the event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Delete Uploaded Image");
   }

   /**
    * Get all assemblies to be processed.
    */
   @Override
   public String[] getAssemblies() {
      return new String[] {};
   }

   /**
    * Process the event.
    * @param rvs the runtime viewsheet.
    * @param cmd the command container.
    * @throws Exception if failed to process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd)
      throws Exception
   {
      StringWriter writer = new StringWriter();
      PrintWriter pwriter = new PrintWriter(writer);

      pwriter.write("<xml>");

      ImageTreeModel model = new ImageTreeModel();
      model.writeXML(pwriter);

      Viewsheet vs = rvs.getViewsheet();

      // With no viewsheet, no command is sent and the buffered XML is discarded.
      if(vs == null) {
         return;
      }

      vs.removeUploadedImage((String) get("name"));
      String[] names = vs.getUploadedImageNames();

      // The uploaded group is left out when no images remain.
      if(names.length > 0) {
         pwriter.print("<uploaded label='" +
                       Catalog.getCatalog().getString("uploaded") + "' data=''>");

         for(int i = 0; i < names.length; i++) {
            String escaped = escapeAttribute(names[i]);
            pwriter.print("<image label='" + escaped +
                          "' data='" + escaped + "'/>");
         }

         pwriter.print("</uploaded>");
      }

      pwriter.write("</xml>");
      pwriter.flush();

      String xml = writer.toString();

      cmd.addCommand(new GetImageTreeModelCommand(xml));
   }

   /**
    * Escape a value for use in an XML attribute.
    */
   private static String escapeAttribute(String value) {
      // Null passes through as null. The ampersand is replaced first so entities added later are
      // not escaped again. For example, "a<b" becomes "a&lt;b"; replacing the ampersand last would
      // turn it into "a&amp;lt;b".
      if(value == null) {
         return null;
      }

      return value.replace("&", "&amp;").replace("<", "&lt;")
         .replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
   }
}
