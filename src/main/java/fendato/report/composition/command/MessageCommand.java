package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MessageCommand shows a message to the user. A confirm message carries the
 * events to send again, confirmed, when the user agrees.
 */
public class MessageCommand extends AssetCommand {
   /**
    * Message level: no message, the action succeeded.
    */
   public static final int OK = 0;
   /**
    * Message level: trace.
    */
   public static final int TRACE = 1;
   /**
    * Message level: debug.
    */
   public static final int DEBUG = 2;
   /**
    * Message level: information.
    */
   public static final int INFO = 3;
   /**
    * Message level: warning.
    */
   public static final int WARNING = 4;
   /**
    * Message level: error.
    */
   public static final int ERROR = 5;
   /**
    * Message level: a question the user confirms or not.
    */
   public static final int CONFIRM = 6;

   /**
    * Create a message command.
    */
   public MessageCommand() {
      super();
   }

   /**
    * Create an error message command.
    * @param message the message.
    */
   public MessageCommand(String message) {
      this(message, ERROR);
   }

   /**
    * Create a message command.
    * @param message the message.
    * @param level the message level.
    */
   public MessageCommand(String message, int level) {
      this();
      put("message", message == null ? "" : message);
      put("level", level + "");
   }

   /**
    * Create a message command telling of an exception.
    * @param ex the exception.
    * @param level the message level.
    */
   public MessageCommand(Throwable ex, int level) {
      this(ex.getMessage() != null ? ex.getMessage() : ex.toString(), level);
   }

   /**
    * Get the message.
    */
   public String getMessage() {
      return (String) get("message");
   }

   /**
    * Get the message level.
    */
   public int getLevel() {
      String level = (String) get("level");
      return level == null ? ERROR : Integer.parseInt(level);
   }

   /**
    * Add an event to send again when the user confirms the message.
    * @param event the event.
    */
   public void addEvent(AssetEvent event) {
      events.add(event);
   }

   /**
    * Get the events to send again when the user confirms the message.
    */
   public AssetEvent[] getEvents() {
      AssetEvent[] arr = new AssetEvent[events.size()];
      events.copyInto(arr);
      return arr;
   }

   /**
    * Write the values and the events.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<events>");

      for(int i = 0; i < events.size(); i++) {
         ((AssetEvent) events.get(i)).writeXML(writer);
      }

      writer.println("</events>");
   }

   /**
    * Parse the values and the events.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element enode = Tool.getChildNodeByTagName(elem, "events");
      events.clear();

      if(enode != null) {
         NodeList nodes = Tool.getChildNodesByTagName(enode, "assetContainer");

         for(int i = 0; i < nodes.getLength(); i++) {
            events.add(createAssetContainer((Element) nodes.item(i)));
         }
      }
   }

   /**
    * Clone the command.
    */
   public Object clone() {
      MessageCommand cmd = (MessageCommand) super.clone();
      cmd.events = (Vector) events.clone();
      return cmd;
   }

   private Vector events = new Vector();
}
