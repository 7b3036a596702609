/*
 * Binds one value to a presenter so the pair can be used as a painter; painting and preferred size
 * both pass the stored value to the presenter.
 */
package fendato.report.painter;

import fendato.report.Painter;
import fendato.report.Presenter;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Paints a value with a presenter.
 */
public class PresenterPainter implements Painter, Cloneable {
   /**
    * Create a painter of a value.
    */
   public PresenterPainter(Object obj, Presenter presenter) {
      this.obj = obj;
      this.presenter = presenter;
   }

   /**
    * Get the value.
    */
   public Object getObject() {
      return obj;
   }

   /**
    * Get the presenter.
    */
   public Presenter getPresenter() {
      return presenter;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      presenter.paint(g, obj, x, y, w, h);
   }

   @Override
   public Dimension getPreferredSize() {
      return presenter.getPreferredSize(obj);
   }

   @Override
   public boolean isScalable() {
      // Reports scalable for every presenter, since the area is passed straight through to it.
      return true;
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      try {
         // A shallow copy: the clone shares the same value and presenter objects.
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Object obj;
   private Presenter presenter;
}
