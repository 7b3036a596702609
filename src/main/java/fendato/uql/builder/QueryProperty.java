package fendato.uql.builder;

import fendato.uql.XQuery;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

/**
 * QueryProperty defines the query property pane.
 */
public abstract class QueryProperty extends PropertyPane {
   /**
    * Set the xquery object to be displayed.
    */
   public abstract void setQuery(XQuery query);

   /**
    * Gets the original query object passed in.
    */
   public abstract XQuery getOriginalQuery();

   /**
    * Get the xquery object with the current bindings.
    * @param editing editing flag.
    */
   public abstract XQuery getQuery(boolean editing);

   /**
    * Gets the query
    */
   public XQuery getQuery() {
      // This is the same as getQuery(true), so callers get the editing variant.
      return getQuery(true);
   }

   /**
    * Preview the query.
    */
   public abstract void preview();

   /**
    * get extra pane.
    */
   public Component getCommandPane() {
      // By default there is no extra pane. Callers must handle a null result.
      return null;
   }

   /**
    * set session value.
    */
   public void setSession(Object session) {
      this.session = session;
   }

   /**
    * get session value.
    */
   public Object getSession() {
      return session;
   }

   /**
    * Add a preview listener to this pane.
    */
   public void addPreviewListener(ActionListener l) {
      previewListeners.add(l);
   }

   /**
    * Remove a preview listener from this pane.
    */
   public void removePreviewListener(ActionListener l) {
      previewListeners.remove(l);
   }

   /**
    * Trigger a preview event.
    */
   public void firePreview(ActionEvent evt) {
      // The set gives no firing order. A listener must not add or remove preview listeners during
      // this loop, or iteration fails.
      for(ActionListener l: (HashSet<ActionListener>) previewListeners) {
         l.actionPerformed(evt);
      }
   }

   Object session;
   /**
    * Because this is a set, a listener added twice is notified once and is removed by a single
    * remove call.
    */
   HashSet previewListeners = new HashSet();
}
