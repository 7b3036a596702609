package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import fendato.report.design.DesignFrame;
import fendato.report.design.Designer;
import fendato.report.internal.DesignRuntime;
import fendato.util.Catalog;

import java.io.IOException;

/**
 * The node of a report template (.srt) in a JBuilder project. Opened, its
 * template is edited in the add-ins' report designer window, whose runtime
 * the designer's commands (the insert actions of the menus) act on.
 */
public class StyleReportFileNode extends FileNode {
   /**
    * Register the node type of the templates (OpenTools entry point). It
    * does nothing unless the install key is valid.
    */
   public static void initOpenTool(byte majorVersion, byte minorVersion) {
      if(majorVersion != 4 ||
         !SRInstallKey.getSRInstallKey(Browser.getActiveBrowser()).isValidKey())
      {
         return;
      }

      FileNode.registerFileNodeClass("srt", Catalog.getString("StyleReport Template"),
         StyleReportFileNode.class, BrowserIcons.ICON_BLANK);
   }

   public StyleReportFileNode(Project project, Node parent, Url url)
      throws DuplicateNodeException
   {
      super(project, parent, url);
   }

   /**
    * Open the template in the report designer window (shown again if it is
    * open); it becomes the template that the designer's commands edit.
    * @return its window, null if the template could not be read.
    */
   public DesignFrame open() {
      Designer designer = getDesigner();

      if(frame == null || frame.isClosed()) {
         frame = designer.open(getUrl().getFileObject().getPath());
      }
      else {
         designer.showFrame(frame);
      }

      return frame;
   }

   /**
    * Write the template, as edited in the designer, to its file.
    */
   public void save() throws IOException {
      if(frame != null && !frame.isClosed()) {
         frame.save(getUrl().getFileObject().getPath());
      }
   }

   /**
    * Get the report designer window of the add-ins, made (with its design
    * runtime) when first needed or after it was closed.
    */
   private static synchronized Designer getDesigner() {
      if(designer == null || !designer.isDisplayable()) {
         designer = new Designer(Catalog.getString("Report Designer"));
         DesignRuntime.setRuntime(new Designer.DesignerRuntime(designer));
         designer.pack();
         designer.setVisible(true);
      }

      return designer;
   }

   private static Designer designer;
   private DesignFrame frame;
}
