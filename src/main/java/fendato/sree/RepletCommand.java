package fendato.sree;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Vector;

/**
 * RepletCommand is what a replet returns from an event to tell the viewer
 * what to do: show another replet or a URL, show a menu, set the cursor,
 * refresh and so on. A command may hold a list of commands, done in order.
 * Each single command is one of the nested classes.
 */
public class RepletCommand implements Serializable {
   /**
    * Create an empty command list.
    */
   public RepletCommand() {
   }

   /**
    * Command to refresh (regenerate) the replet.
    */
   public static RepletCommand refresh() {
      return new Refresh();
   }

   /**
    * Command to reprint the pages without regenerating the replet.
    */
   public static RepletCommand reprint() {
      return new Reprint();
   }

   /**
    * Command to scroll to a row of an element.
    */
   public static RepletCommand scrollTo(String elementID, int row) {
      return new ScrollTo(elementID, row);
   }

   /**
    * Command to send a request to the replet.
    */
   public static RepletCommand sendRequest(RepletRequest req) {
      return new SendRequest(req);
   }

   /**
    * Command to set the mouse cursor, a java.awt.Cursor type.
    */
   public static RepletCommand setCursor(int cursor) {
      return new SetCursor(cursor);
   }

   /**
    * Command to show a popup menu.
    */
   public static RepletCommand showMenu(String[] items) {
      return new ShowMenu(items, null, -1, -1);
   }

   /**
    * Command to show a popup menu with tooltips.
    */
   public static RepletCommand showMenu(String[] items, String[] tooltips) {
      return new ShowMenu(items, tooltips, -1, -1);
   }

   /**
    * Command to show a replet, or a target in this replet if the name
    * starts with '#'.
    */
   public static RepletCommand showReplet(String name) {
      return new ShowReplet(name, null, null);
   }

   /**
    * Command to show a replet with a request.
    */
   public static RepletCommand showReplet(String name, RepletRequest req) {
      return new ShowReplet(name, req, null);
   }

   /**
    * Command to show a replet with a request in a frame.
    */
   public static RepletCommand showReplet(String name, RepletRequest req,
                                          String frame)
   {
      return new ShowReplet(name, req, frame);
   }

   /**
    * Command to show a message in the status bar.
    */
   public static RepletCommand showStatus(String msg) {
      return new ShowStatus(msg);
   }

   /**
    * Command to show a URL in a target frame.
    */
   public static RepletCommand showURL(String url, String target) {
      return new ShowURL(url, target);
   }

   /**
    * Add the commands of another command to this list.
    */
   public void addCommand(RepletCommand cmd) {
      if(cmd == null) {
         return;
      }

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         cmds.addElement(cmd.getCommand(i));
      }
   }

   /**
    * Get the number of single commands.
    */
   public int getCommandCount() {
      return cmds.size();
   }

   /**
    * Get a single command.
    */
   public RepletCommand getCommand(int idx) {
      return (RepletCommand) cmds.elementAt(idx);
   }

   /**
    * Get the first single command of a class, or null if none.
    */
   public RepletCommand getCommand(Class cls) {
      for(int i = 0; i < getCommandCount(); i++) {
         if(cls.isInstance(getCommand(i))) {
            return getCommand(i);
         }
      }

      return null;
   }

   /**
    * Remove the single commands of a class.
    */
   public void removeCommand(Class cls) {
      for(int i = cmds.size() - 1; i >= 0; i--) {
         if(cls.isInstance(cmds.elementAt(i))) {
            cmds.removeElementAt(i);
         }
      }
   }

   /**
    * Set the request of the commands that send one.
    */
   public void setRepletRequest(RepletRequest req) {
      for(int i = 0; i < getCommandCount(); i++) {
         RepletCommand cmd = getCommand(i);

         if(cmd instanceof RequestCommand) {
            ((RequestCommand) cmd).req = req;
         }
      }
   }

   public String toString() {
      return getClass().getName() + cmds;
   }

   /**
    * A single command: its list holds itself.
    */
   static class Single extends RepletCommand {
      Single() {
         cmds.addElement(this);
      }

      public String toString() {
         return getClass().getName();
      }
   }

   /**
    * A single command carrying a replet request.
    */
   static class RequestCommand extends Single {
      RequestCommand(RepletRequest req) {
         this.req = req;
      }

      /**
       * Get the request.
       */
      public RepletRequest getRepletRequest() {
         return req;
      }

      RepletRequest req;
   }

   /**
    * Show a replet.
    */
   public static class ShowReplet extends RequestCommand {
      public ShowReplet(String name, RepletRequest req, String frame) {
         super(req);
         this.name = name;
         this.frame = frame;
      }

      public String getRepletName() {
         return name;
      }

      public String getTargetFrame() {
         return frame;
      }

      private String name;
      private String frame;
   }

   /**
    * Show a replet drilled through a query.
    */
   public static class ShowDrill extends ShowReplet {
      public ShowDrill(String name, RepletRequest req, String frame,
                       String query, int linkType)
      {
         super(name, req, frame);
         this.query = query;
         this.linkType = linkType;
      }

      public String getQuery() {
         return query;
      }

      public int getLinkType() {
         return linkType;
      }

      private String query;
      private int linkType;
   }

   /**
    * Show an archived report.
    */
   public static class ShowReport extends Single {
      public ShowReport(String name, String version, String frame) {
         this.name = name;
         this.version = version;
         this.frame = frame;
      }

      public String getReportName() {
         return name;
      }

      public String getVersion() {
         return version;
      }

      public String getTargetFrame() {
         return frame;
      }

      private String name;
      private String version;
      private String frame;
   }

   /**
    * Show a viewsheet.
    */
   public static class ShowViewsheet extends RequestCommand {
      public ShowViewsheet(String name, RepletRequest req, String frame,
                           String title)
      {
         super(req);
         this.name = name;
         this.frame = frame;
         this.title = title;
      }

      public String getViewsheetName() {
         return name;
      }

      public String getTargetFrame() {
         return frame;
      }

      public String getTitle() {
         return title;
      }

      private String name;
      private String frame;
      private String title;
   }

   /**
    * Show a URL.
    */
   public static class ShowURL extends Single {
      public ShowURL(String url, String target) {
         this.url = url;
         this.target = target;
      }

      public String getURL() {
         return url;
      }

      public String getTarget() {
         return target;
      }

      private String url;
      private String target;
   }

   /**
    * Show a popup menu at a point, or at the mouse if the point is -1.
    */
   public static class ShowMenu extends Single {
      public ShowMenu(String[] items, String[] tooltips, int x, int y) {
         this.items = items;
         this.tooltips = tooltips;
         this.x = x;
         this.y = y;
      }

      public String[] getItems() {
         return items;
      }

      public String[] getTooltips() {
         return tooltips;
      }

      public int getX() {
         return x;
      }

      public int getY() {
         return y;
      }

      private String[] items;
      private String[] tooltips;
      private int x, y;
   }

   /**
    * Set the mouse cursor.
    */
   public static class SetCursor extends Single {
      public SetCursor(int cursor) {
         this.cursor = cursor;
      }

      public int getCursor() {
         return cursor;
      }

      private int cursor;
   }

   /**
    * Prompt for the parameters of a request.
    */
   public static class PromptParameters extends Single {
      public PromptParameters(String name, Dimension size) {
         this.name = name;
         this.size = size;
      }

      public String getRequestName() {
         return name;
      }

      public Dimension getSize() {
         return size;
      }

      private String name;
      private Dimension size;
   }

   /**
    * Send a request to the replet.
    */
   public static class SendRequest extends RequestCommand {
      public SendRequest(RepletRequest req) {
         super(req);
      }
   }

   /**
    * Regenerate the replet.
    */
   public static class Refresh extends Single {
   }

   /**
    * Reprint the pages.
    */
   public static class Reprint extends Single {
   }

   /**
    * Mark the replet changed.
    */
   public static class SetChanged extends Single {
   }

   /**
    * Scroll to a row of an element.
    */
   public static class ScrollTo extends Single {
      public ScrollTo(String elementID, int row) {
         this.elementID = elementID;
         this.row = row;
      }

      public String getElementID() {
         return elementID;
      }

      public int getRow() {
         return row;
      }

      private String elementID;
      private int row;
   }

   /**
    * Show a status message.
    */
   public static class ShowStatus extends Single {
      public ShowStatus(String msg) {
         this.msg = msg;
      }

      public String getMessage() {
         return msg;
      }

      private String msg;
   }

   /**
    * Bind data to an element.
    */
   public static class DataBinding extends Single {
      public DataBinding(String elementID, String opFront) {
         this.elementID = elementID;
         this.opFront = opFront;
      }

      public String getElementID() {
         return elementID;
      }

      public String getOPFront() {
         return opFront;
      }

      private String elementID;
      private String opFront;
   }

   Vector cmds = new Vector();
}
