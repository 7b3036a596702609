package fendato.widget.util;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * Keeps the action and item listeners of a widget and delivers the events
 * the widget posts to them.
 */
public class EventMgr {
   /**
    * Add an action listener.
    */
   public void addActionListener(ActionListener l) {
      actionListeners.addElement(l);
   }

   /**
    * Remove an action listener.
    */
   public void removeActionListener(ActionListener l) {
      actionListeners.removeElement(l);
   }

   /**
    * Add an item listener.
    */
   public void addItemListener(ItemListener l) {
      itemListeners.addElement(l);
   }

   /**
    * Remove an item listener.
    */
   public void removeItemListener(ItemListener l) {
      itemListeners.removeElement(l);
   }

   /**
    * Deliver an event: an ActionEvent to the action listeners, an ItemEvent
    * to the item listeners. Other events are ignored.
    */
   public void postEvent(AWTEvent evt) {
      if(evt instanceof ActionEvent) {
         Vector list = (Vector) actionListeners.clone();

         for(int i = 0; i < list.size(); i++) {
            ((ActionListener) list.elementAt(i)).actionPerformed((ActionEvent) evt);
         }
      }
      else if(evt instanceof ItemEvent) {
         Vector list = (Vector) itemListeners.clone();

         for(int i = 0; i < list.size(); i++) {
            ((ItemListener) list.elementAt(i)).itemStateChanged((ItemEvent) evt);
         }
      }
   }

   private Vector actionListeners = new Vector();
   private Vector itemListeners = new Vector();
}
