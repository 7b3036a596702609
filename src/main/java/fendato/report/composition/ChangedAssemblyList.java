package fendato.report.composition;

import java.util.Vector;

/**
 * ChangedAssemblyList collects the assemblies that processing an event
 * changed: those whose data must be run again and those whose view must be
 * sent to the client again. A breakable list has a ready listener that sends
 * the assemblies done so far to the client before the rest are done.
 */
public class ChangedAssemblyList {
   /**
    * Create a list without a ready listener.
    */
   public ChangedAssemblyList() {
      super();
   }

   /**
    * Create a list.
    * @param listener the ready listener, or null.
    */
   public ChangedAssemblyList(ReadyListener listener) {
      this();
      this.listener = listener;
   }

   /**
    * Add an assembly whose data changed.
    * @param name the assembly (name or entry).
    */
   public void addDataAssembly(Object name) {
      if(!data.contains(name)) {
         data.add(name);
      }
   }

   /**
    * Add an assembly whose view changed.
    * @param name the assembly (name or entry).
    */
   public void addViewAssembly(Object name) {
      if(!view.contains(name)) {
         view.add(name);
      }
   }

   /**
    * Get the assemblies whose data changed.
    */
   public Vector getDataList() {
      return data;
   }

   /**
    * Get the assemblies whose view changed.
    */
   public Vector getViewList() {
      return view;
   }

   /**
    * Check if an assembly is in the list.
    * @param name the assembly (name or entry).
    */
   public boolean contains(Object name) {
      return data.contains(name) || view.contains(name);
   }

   /**
    * Get the ready listener, or null if the list is not breakable.
    */
   public ReadyListener getReadyListener() {
      return listener;
   }

   /**
    * The listener told when some of the changed assemblies are done, so
    * that those go to the client before the rest.
    */
   public interface ReadyListener {
      /**
       * Set whether the whole grid of the sheet is being made again.
       */
      public void setInitingGrid(boolean initing);

      /**
       * Set the id of the sheet the assemblies belong to.
       */
      public void setID(String id);

      /**
       * Called when the assemblies of the list done so far can be sent.
       * @param clist the list.
       */
      public void onReady(ChangedAssemblyList clist) throws Exception;
   }

   private Vector data = new Vector();
   private Vector view = new Vector();
   private ReadyListener listener;
}
