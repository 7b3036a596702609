/*
 * Modal dialog for setting the colour and line style of each of sixteen crosstab grid-line groups.
 * The groups are listed by name in typeLT and drawn as a schematic in GridPane, and clicking a
 * drawn line selects its list entry. Each list change goes through setType, which first stores the
 * combo values into the previous group on the grid copy and then loads the new group's values. OK
 * stores the last group and keeps the copy, while Cancel or closing the window sets it to null,
 * and show returns whichever is left.
 */
package fendato.report.design.binding;

import fendato.report.design.LineCombo;
import fendato.report.filter.CrosstabGrid;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.internal.Common2D;
import fendato.util.internal.Property2Panel;
import fendato.widget.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CrosstabGridDialog extends JDialog {
   /**
    * Opens a modal editor on a copy of the grid. Returns the edited copy after OK, or null after
    * Cancel or closing the window.
    */
   public static CrosstabGrid show(Component parent, CrosstabGrid grid) {
      Frame frame = Common2D.findFrame(parent);
      CrosstabGridDialog dlg = new CrosstabGridDialog(frame, grid);

      // Modal, so getGrid is read only after OK, Cancel or closing has set the final result.
      dlg.setModal(true);
      Tool.show(dlg);
      return dlg.getGrid();
   }

   public CrosstabGridDialog(Frame owner, CrosstabGrid grid) {
      super(owner);

      // A null grid starts the editor from a new CrosstabGrid, so OK then returns a fresh grid
      // rather than null.
      if(grid == null) {
         this.grid = new CrosstabGrid();
      }
      else {
         // Edits go to this clone, so the caller's grid stays as passed; Cancel discards the clone
         // and show returns null.
         this.grid = (CrosstabGrid) grid.clone();
      }

      setTitle(Catalog.getString("Format Grid Lines"));
      setResizable(false);
      getContentPane().setLayout(new BorderLayout(5, 5));
      getContentPane().add(pane, BorderLayout.NORTH);

      // The list of group names sits at the left of the lower area, with the line options and the
      // buttons to its right.
      JScrollPane scroll = new JScrollPane(typeLT);
      scroll.setPreferredSize(new Dimension(230, 100));

      final Container panel0 = new JPanel();
      panel0.setLayout(new BorderLayout(5, 5));
      getContentPane().add(panel0, BorderLayout.SOUTH);
      panel0.add(scroll, BorderLayout.WEST);

      Container panel1 = new JPanel();
      panel1.setLayout(new BorderLayout(5, 5));
      panel0.add(panel1, BorderLayout.CENTER);

      Property2Panel panel = new Property2Panel();
      panel.add(Catalog.getString("Line Options"),
                new Object[][] {
                   {Catalog.getString("Color"), colorCB},
                   {Catalog.getString("Style"), styleCB}
                });
      panel1.add(panel, BorderLayout.CENTER);

      Container panel2 = new JPanel();
      panel2.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 2));
      panel1.add(panel2, BorderLayout.SOUTH);
      panel2.add(okB);
      panel2.add(cancelB);

      typeLT.addListSelectionListener(typeListener);
      typeLT.setName("typeLT");
      okB.addActionListener(okListener);
      cancelB.addActionListener(cancelListener);
      // Closing the window counts as Cancel, so the result is null there too; the null event does
      // no harm because cancelListener never reads it.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            cancelListener.actionPerformed(null);
         }
      });

      // Nothing is selected yet and currType is -1, so both combos start disabled.
      setEnabled();
   }

   public CrosstabGrid getGrid() {
      return grid;
   }

   /**
    * Overload without an argument; it only toggles the two combos by whether a group is chosen,
    * not the dialog itself.
    */
   void setEnabled() {
      colorCB.setEnabled(currType >= 0);
      styleCB.setEnabled(currType >= 0);
   }

   /**
    * Order matters: update runs while currType still names the previous group, so its combo values
    * are saved before the combos are reloaded for the new one. The repaint moves the hatching to
    * the new group's lines.
    */
   void setType(int type) {
      update();
      currType = type;
      colorCB.setSelectedColor(grid.getBorderColor(type));
      styleCB.setSelectedLineStyle(grid.getBorder(type));
      setEnabled();
      pane.repaint();
   }

   /**
    * Writes the combos into the grid copy for the current group; with no group chosen (-1) there
    * is nothing to store.
    */
   void update() {
      if(currType >= 0) {
         grid.setBorder(currType, styleCB.getSelectedLineStyle());
         grid.setBorderColor(currType, colorCB.getSelectedColor());
      }
   }

   /**
    * Schematic of the crosstab: lines[i] holds the segments of the group at list index i, given in
    * grid steps 0 to 6 that the line classes turn into pixels.
    */
   static class GridPane extends Component {
      public GridPane(final CrosstabGridDialog dialog) {
         this.dialog = dialog;
         this.selectListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
               // break leaves only the inner loop, so where hit areas of several groups overlap
               // the last matching group wins: a click at (418, 31) lies in both lines[0] and
               // lines[2], and index 2 ends up selected. Selecting the index fires typeListener,
               // which does the actual switch.
               for(int i = 0; i < lines.length; i++) {
                  for(int j = 0; j < lines[i].length; j++) {
                     if(lines[i][j].contains(e.getX(), e.getY())) {
                        dialog.typeLT.setSelectedIndex(i);
                        dialog.typeLT.ensureIndexIsVisible(i);
                        break;
                     }
                  }
               }
            }
         };

         // All line coordinates are computed once from this fixed size, not from the component's
         // later size.
         size = new Dimension(450, 200);

         // column label top border
         lines[0] =
            new GridLine[] {
               new HorizontalGridLine(0, 2, 6, size)
            };

         // column label left border
         lines[1] =
            new GridLine[] {
               new VerticalGridLine(2, 0, 2, size)
            };

         // column label right border
         lines[2] =
            new GridLine[] {
               new VerticalGridLine(6, 0, 2, size)
            };

         // column label bottom border
         lines[3] =
            new GridLine[] {
               new HorizontalGridLine(2, 2, 6, size)
            };

         // column label vertical lines
         lines[4] =
            new GridLine[] {
               new VerticalGridLine(3, 1, 2, size),
               new VerticalGridLine(4, 1, 2, size),
               new VerticalGridLine(5, 0, 2, size)
            };

         // column label horizontal lines
         lines[5] =
            new GridLine[] {
               new HorizontalGridLine(1, 2, 5, size)
            };

         // row label top border
         lines[6] =
            new GridLine[] {
               new HorizontalGridLine(2, 0, 2, size)
            };

         // row label left border
         lines[7] =
            new GridLine[] {
               new VerticalGridLine(0, 2, 6, size)
            };

         // row label right border
         lines[8] =
            new GridLine[] {
               new VerticalGridLine(2, 2, 6, size)
            };

         // row label bottom border
         lines[9] =
            new GridLine[] {
               new HorizontalGridLine(6, 0, 2, size)
            };

         // row label vertical lines
         lines[10] =
            new GridLine[] {
               new VerticalGridLine(1, 2, 5, size)
            };

         // row label horizontal lines
         lines[11] =
            new GridLine[] {
               new HorizontalGridLine(3, 1, 2, size),
               new HorizontalGridLine(4, 1, 2, size),
               new HorizontalGridLine(5, 0, 2, size)
            };

         // cells right border
         lines[12] =
            new GridLine[] {
               new VerticalGridLine(6, 2, 6, size)
            };

         // cells bottom border
         lines[13] =
            new GridLine[] {
               new HorizontalGridLine(6, 2, 6, size)
            };

         // cells vertical lines
         lines[14] =
            new GridLine[] {
               new VerticalGridLine(3, 2, 6, size),
               new VerticalGridLine(4, 2, 6, size),
               new VerticalGridLine(5, 2, 6, size)
            };

         // cells horizontal lines
         lines[15] =
            new GridLine[] {
               new HorizontalGridLine(3, 2, 6, size),
               new HorizontalGridLine(4, 2, 6, size),
               new HorizontalGridLine(5, 2, 6, size)
            };

         addMouseListener(selectListener);
      }

      /**
       * Every line is drawn plain black first, then the current group's lines get a hatch drawn
       * over them.
       */
      public void paint(Graphics g) {
         Color back = g.getColor();
         // This local size is the real component size and is used only to clear the background.
         Dimension size = getSize();

         g.setColor(Color.white);
         g.fillRect(0, 0, size.width, size.height);
         g.setColor(Color.black);

         for(int i = 0; i < lines.length; i++) {
            for(int j = 0; j < lines[i].length; j++) {
               lines[i][j].paint(g);
            }
         }

         if(dialog.currType >= 0) {
            for(int i = 0; i < lines[dialog.currType].length; i++) {
               lines[dialog.currType][i].paintShade(g);
            }
         }

         // Restores the caller's colour so later painting on the same Graphics is unaffected.
         g.setColor(back);
      }

      public Dimension getPreferredSize() {
         return size;
      }

      MouseListener selectListener;
      Dimension size;
      /**
       * Sixteen groups, one for each entry of typestrs and in the same order.
       */
      GridLine[][] lines = new GridLine[16][];
      final CrosstabGridDialog dialog;
   }

   /**
    * A straight segment in pixels, with a hit rectangle that also limits its hatch; subclasses set
    * all five fields in their constructors.
    */
   static abstract class GridLine {
      protected int x1, y1, x2, y2;
      protected Rectangle bounds;
      public void paint(Graphics g) {
         g.drawLine(x1, y1, x2, y2);
      }

      public boolean contains(int x, int y) {
         return bounds.contains(x, y);
      }

      public abstract void paintShade(Graphics g);
   }

   static class VerticalGridLine extends GridLine {
      public VerticalGridLine(int x, int y1, int y2, Dimension sz) {
         // Grid step to pixel: with width 450 and GAP 30 a step is (450 - 60) / 6 = 65, so x = 2
         // gives 160; with height 200 a step is 140 / 6 = 23 after integer division, so y = 6
         // gives 168, not 170.
         this.x1 = x2 = (sz.width - GAP * 2) / 6 * x + GAP;
         this.y1 = (sz.height - GAP * 2) / 6 * y1 + GAP;
         this.y2 = (sz.height - GAP * 2) / 6 * y2 + GAP;
         // The hit area is 6 pixels wide, centred on the line, and spans its full length.
         bounds = new Rectangle(x1 - 3, this.y1, 6, this.y2 - this.y1);
      }

      public void paintShade(Graphics g) {
         Shape clip = g.getClip();

         // Clipping to the bounds keeps the diagonal strokes inside the hit area; the previous
         // clip is restored afterwards.
         g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

         // Strokes every 3 pixels, each rising 3 pixels across the 6-pixel width, form a diagonal
         // hatch.
         for(int y = y1; y < y2; y += 3) {
            g.drawLine(bounds.x, y, bounds.x + bounds.width, y - 3);
         }

         g.setClip(clip);
      }
   }

   static class HorizontalGridLine extends GridLine {
      public HorizontalGridLine(int y, int x1, int x2, Dimension sz) {
         // Same step sizes as the vertical line with the axes swapped: y = 2 gives 23 * 2 + 30 =
         // 76.
         this.y1 = this.y2 = (sz.height - GAP * 2) / 6 * y + GAP;
         this.x1 = (sz.width - GAP * 2) / 6 * x1 + GAP;
         this.x2 = (sz.width - GAP * 2) / 6 * x2 + GAP;
         // The hit area is 6 pixels tall, centred on the line.
         bounds = new Rectangle(this.x1, y1 - 3, this.x2 - this.x1, 6);
      }

      public void paintShade(Graphics g) {
         Shape clip = g.getClip();

         g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

         // Strokes every 3 pixels run from the top edge down and 3 pixels to the left, cut off by
         // the clip.
         for(int x = x1; x < x2; x += 3) {
            g.drawLine(x, bounds.y, x - 3, bounds.y + bounds.height);
         }

         g.setClip(clip);
      }
   }

   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // Saves the combos for the group still shown, since earlier edits were stored only when
         // switching groups.
         update();
         dispose();
      }
   };

   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // A null grid is what show returns for Cancel.
         grid = null;
         dispose();
      }
   };

   ListSelectionListener typeListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Runs on every selection change, including those made by clicks in the preview.
         setType(typeLT.getSelectedIndex());
      }
   };

   /**
    * The order defines the group numbers: entry i is lines[i] in GridPane and the type index
    * passed to the grid.
    */
   static final String[] typestrs = {
      "COLUMN LABEL TOP BORDER",
      "COLUMN LABEL LEFT BORDER",
      "COLUMN LABEL RIGHT BORDER",
      "COLUMN LABEL BOTTOM BORDER",
      "COLUMN LABEL VERTICAL LINES",
      "COLUMN LABEL HORIZONTAL LINES",
      "ROW LABEL TOP BORDER",
      "ROW LABEL LEFT BORDER",
      "ROW LABEL RIGHT BORDER",
      "ROW LABEL BOTTOM BORDER",
      "ROW LABEL VERTICAL LINES",
      "ROW LABEL HORIZONTAL LINES",
      "CELLS RIGHT BORDER",
      "CELLS BOTTOM BORDER",
      "CELLS VERTICAL LINES",
      "CELLS HORIZONTAL LINES"
   };

   /**
    * Pixel margin on each side of the preview grid; it enters both the step size and the offset.
    */
   static final int GAP = 30;

   /**
    * -1 means no group is chosen; otherwise it is an index into typestrs.
    */
   int currType = -1;
   CrosstabGrid grid;
   /**
    * Created in a field initializer, before the constructor body runs; GridPane only keeps the
    * dialog reference here and reads typeLT and currType later, at click and paint time.
    */
   GridPane pane = new GridPane(this);
   JList typeLT = new JList(typestrs);
   ColorComboBox colorCB = new ColorComboBox();
   LineCombo styleCB = new LineCombo(2, 0);
   JButton okB = new JButton(Catalog.getString("OK"));
   JButton cancelB = new JButton(Catalog.getString("Cancel"));
}
