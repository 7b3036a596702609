package fendato.report.composition;

import fendato.uql.asset.AssetRepository;

import java.awt.event.ActionListener;
import java.security.Principal;

/**
 * AssetEvent is a request of a worksheet or viewsheet client. The client
 * writes it as XML with its class name and values; the server rebuilds it by
 * class name, gives it the user and the engine, and processes it into an
 * asset command.
 */
public abstract class AssetEvent extends AssetContainer {
   /**
    * Get the name of the event.
    */
   public String getName() {
      return toString();
   }

   /**
    * Check if the event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the names of the assemblies the event changes.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Check if the client waits for the commands of the event.
    */
   public boolean requiresReturn() {
      return true;
   }

   /**
    * Check if the event changes the storage (the asset repository).
    */
   public boolean isStorageEvent() {
      return false;
   }

   /**
    * Process an event that is bound to no sheet.
    * @param command the command that receives the replies.
    */
   public void process(AssetCommand command) throws Exception {
      throw new RuntimeException("Unsupported method called!");
   }

   /**
    * Get the id of the runtime sheet the event is sent to.
    */
   public String getID() {
      return (String) get(ID);
   }

   /**
    * Set the id of the runtime sheet the event is sent to.
    */
   public void setID(String id) {
      put(ID, id);
   }

   /**
    * Get the id the request handler gave the event.
    */
   public int getEventID() {
      return eid;
   }

   /**
    * Set the id the request handler gave the event.
    */
   public void setEventID(int eid) {
      this.eid = eid;
   }

   /**
    * Get the listener that receives intermediate results.
    */
   public ActionListener getActionListener() {
      return listener;
   }

   /**
    * Set the listener that receives intermediate results.
    */
   public void setActionListener(ActionListener listener) {
      this.listener = listener;
   }

   /**
    * Check if the event comes from the web client.
    */
   public boolean isWebEvent() {
      return web;
   }

   /**
    * Set whether the event comes from the web client.
    */
   public void setWebEvent(boolean web) {
      this.web = web;
   }

   /**
    * Get the link uri of the server the event was sent to.
    */
   public String getLinkURI() {
      return linkURI;
   }

   /**
    * Set the link uri of the server the event was sent to.
    */
   public void setLinkURI(String linkURI) {
      this.linkURI = linkURI;
   }

   /**
    * Get the user who sent the event.
    */
   public Principal getUser() {
      return user;
   }

   /**
    * Set the user who sent the event.
    */
   public void setUser(Principal user) {
      this.user = user;
   }

   /**
    * Get the engine processing the event.
    */
   public WorksheetService getWorksheetEngine() {
      return engine;
   }

   /**
    * Set the engine processing the event.
    */
   public void setWorksheetEngine(WorksheetService engine) {
      this.engine = engine;
   }

   /**
    * Get the asset repository of the engine processing the event.
    */
   public AssetRepository getAssetRepository() {
      return engine == null ? null : engine.getAssetRepository();
   }

   /**
    * Check if the event is processed by the server.
    */
   public boolean isServer() {
      return server;
   }

   /**
    * Set whether the event is processed by the server.
    */
   public void setServer(boolean server) {
      this.server = server;
   }

   /**
    * Check if the user confirmed the event after being asked.
    */
   public boolean isConfirmed() {
      return "true".equals(get(CONFIRMED));
   }

   /**
    * Set whether the user confirmed the event after being asked.
    */
   public void setConfirmed(boolean confirmed) {
      put(CONFIRMED, confirmed ? "true" : null);
   }

   /**
    * Clone the event.
    */
   public Object clone() {
      return super.clone();
   }

   private static final String ID = "__ID__";
   private static final String CONFIRMED = "__confirmed__";
   private transient int eid = -1;
   private transient ActionListener listener;
   private transient boolean web;
   private transient String linkURI;
   private transient Principal user;
   private transient WorksheetService engine;
   private transient boolean server;
}
