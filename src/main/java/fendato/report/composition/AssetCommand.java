package fendato.report.composition;

import fendato.util.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AssetCommand is the reply to an asset event. The command that the server
 * gives back for an event holds the commands its processing added, each run
 * by the client. While an event is still being processed, the commands added
 * so far are handed out as the current command, and the client asks for the
 * rest with a continue event.
 */
public class AssetCommand extends AssetContainer {
   /**
    * Create an asset command.
    */
   public AssetCommand() {
      super();
   }

   /**
    * Create the asset command of an event.
    * @param event the event the command replies to.
    */
   public AssetCommand(AssetEvent event) {
      this();
      this.event = event;
   }

   /**
    * Get the event this command replies to.
    */
   public AssetEvent getEvent() {
      return event;
   }

   /**
    * Get the command id.
    */
   public String getID() {
      return (String) get("__ID__");
   }

   /**
    * Set the command id.
    */
   public void setID(String id) {
      put("__ID__", id);
   }

   /**
    * Add a sub command.
    * @param cmd the command to add.
    */
   public synchronized void addCommand(AssetCommand cmd) {
      if(cmd != null) {
         commands.add(cmd);
      }
   }

   /**
    * Get the count of sub commands.
    */
   public synchronized int getCommandCount() {
      return commands.size();
   }

   /**
    * Get a sub command.
    * @param index the index of the sub command.
    */
   public synchronized AssetCommand getCommand(int index) {
      return (AssetCommand) commands.get(index);
   }

   /**
    * Remove a sub command.
    * @param index the index of the sub command.
    */
   public synchronized void removeCommand(int index) {
      commands.remove(index);

      if(index < sent) {
         sent--;
      }
   }

   /**
    * Remove a sub command.
    * @param cmd the sub command.
    */
   public synchronized boolean removeCommand(AssetCommand cmd) {
      int index = commands.indexOf(cmd);

      if(index < 0) {
         return false;
      }

      removeCommand(index);
      return true;
   }

   /**
    * Remove all sub commands.
    */
   public synchronized void clear() {
      commands.clear();
      sent = 0;
   }

   /**
    * Get the commands added since the current command was last taken, as one
    * command. It is completed when this command is completed and nothing is
    * left after it.
    */
   public synchronized AssetCommand getCurrentCommand() {
      AssetCommand ccmd = new AssetCommand(event);

      for(int i = sent; i < commands.size(); i++) {
         ccmd.commands.add(commands.get(i));
      }

      sent = commands.size();

      if(completed) {
         ccmd.complete();
      }

      return ccmd;
   }

   /**
    * Mark that the event processing this command replies to has ended.
    */
   public synchronized void complete() {
      completed = true;
   }

   /**
    * Check if the event processing this command replies to has ended.
    */
   public synchronized boolean isCompleted() {
      return completed;
   }

   /**
    * Set whether the command is kept by the service for the client to fetch
    * the rest with a continue event.
    */
   public void setEnqueued(boolean enqueued) {
      this.enqueued = enqueued;
   }

   /**
    * Check if the command is kept by the service for the client to fetch the
    * rest with a continue event.
    */
   public boolean isEnqueued() {
      return enqueued;
   }

   /**
    * Hand the commands added so far to the listener of the event, if any, as
    * an intermediate result.
    * @param sid the id of the sheet the event is processed against.
    */
   public void fireCommand(String sid) {
      ActionListener listener = event == null ? null : event.getActionListener();

      if(listener != null) {
         listener.actionPerformed(
            new ActionEvent(this, event.getEventID(), sid));
      }
   }

   /**
    * Run the command on the client that holds the open worksheets. Does
    * nothing by default.
    * @param context the client.
    */
   public void execute(AnalyzerContext context) {
   }

   /**
    * Check if this command is an instruction to the client rather than a
    * reply carrying data.
    */
   public boolean isInstruction() {
      return true;
   }

   /**
    * Write the values and the sub commands as XML.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.print("<completed>" + completed + "</completed>");
      writer.println("<commands>");

      synchronized(this) {
         for(int i = 0; i < commands.size(); i++) {
            getCommand(i).writeXML(writer);
         }
      }

      writer.println("</commands>");
   }

   /**
    * Parse the values and the sub commands.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      completed = "true".equals(
         Tool.getValue(Tool.getChildNodeByTagName(elem, "completed")));
      Element cnode = Tool.getChildNodeByTagName(elem, "commands");

      if(cnode != null) {
         NodeList nodes = Tool.getChildNodesByTagName(cnode, "assetContainer");

         for(int i = 0; i < nodes.getLength(); i++) {
            commands.add(createAssetContainer((Element) nodes.item(i)));
         }
      }
   }

   /**
    * Write the values and the sub commands as data.
    */
   protected void writeContents2(DataOutputStream output) {
      super.writeContents2(output);

      try {
         output.writeBoolean(completed);

         synchronized(this) {
            output.writeInt(commands.size());

            for(int i = 0; i < commands.size(); i++) {
               getCommand(i).writeData(output);
            }
         }
      }
      catch(IOException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Clone the command; the copy has its own list of the same sub commands.
    */
   public Object clone() {
      AssetCommand cmd = (AssetCommand) super.clone();
      cmd.commands = (Vector) commands.clone();
      return cmd;
   }

   private transient AssetEvent event;
   private Vector commands = new Vector();
   private int sent; // count of commands handed out as current commands
   private boolean completed;
   private boolean enqueued;
}
