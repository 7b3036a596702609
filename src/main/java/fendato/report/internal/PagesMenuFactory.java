package fendato.report.internal;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Creates the popup windows that choose the pages shown at a time.
 */
public class PagesMenuFactory {
   /**
    * Create a pages menu. It is a window (to be packed, placed and shown).
    * @param owner a component in the window the menu belongs to.
    */
   public static PagesMenu createPagesMenu(Component owner) {
      return new PagesWindow(SwingUtilities.getWindowAncestor(owner));
   }

   /**
    * A window with a grid of small pages: the mouse marks the rows and
    * columns up to the page under it, a click chooses them.
    */
   private static class PagesWindow extends JWindow implements PagesMenu {
      public PagesWindow(java.awt.Window owner) {
         super(owner);
         getContentPane().add(grid);
      }

      @Override
      public void addActionListener(ActionListener listener) {
         this.listener = AWTEventMulticaster.add(this.listener, listener);
      }

      @Override
      public int getRows() {
         return rows;
      }

      @Override
      public int getCols() {
         return cols;
      }

      private JComponent grid = new JComponent() {
         {
            MouseAdapter mouse = new MouseAdapter() {
               @Override
               public void mouseMoved(MouseEvent evt) {
                  rows = Math.min(ROWS, evt.getY() / CELL_H + 1);
                  cols = Math.min(COLS, evt.getX() / CELL_W + 1);
                  repaint();
               }

               @Override
               public void mouseClicked(MouseEvent evt) {
                  mouseMoved(evt);

                  if(listener != null) {
                     listener.actionPerformed(new ActionEvent(PagesWindow.this,
                        ActionEvent.ACTION_PERFORMED, rows + "x" + cols));
                  }
               }
            };

            addMouseListener(mouse);
            addMouseMotionListener(mouse);
         }

         @Override
         public Dimension getPreferredSize() {
            return new Dimension(COLS * CELL_W + 1, ROWS * CELL_H + 1);
         }

         @Override
         protected void paintComponent(Graphics g) {
            g.setColor(Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());

            for(int r = 0; r < ROWS; r++) {
               for(int c = 0; c < COLS; c++) {
                  g.setColor(r < rows && c < cols ? Color.blue : Color.lightGray);
                  g.fillRect(c * CELL_W + 3, r * CELL_H + 3, CELL_W - 6, CELL_H - 6);
                  g.setColor(Color.gray);
                  g.drawRect(c * CELL_W + 3, r * CELL_H + 3, CELL_W - 6, CELL_H - 6);
               }
            }
         }
      };

      private ActionListener listener;
      private int rows = 1, cols = 1;
   }

   private static final int ROWS = 3, COLS = 4;
   private static final int CELL_W = 22, CELL_H = 28;
}
