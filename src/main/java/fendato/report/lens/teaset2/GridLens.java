/*
 * Adapts a Grid to the report engine's table lens: the inner Table answers counts, sizes, borders,
 * fonts, colours and cell values by subtracting the grid's header row and column counts from each
 * report coordinate, so header cells reach the grid with negative indices. The public constructor
 * wraps the grid in a Table and installs it with setTable, while the protected one installs
 * nothing so a subclass can supply its own table. The header3d flag is read by Table.getObject on
 * every value request, so changing it affects all later reads.
 */
package fendato.report.lens.teaset2;

import fendato.grid.Grid;
import fendato.report.lens.AbstractTableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.report.painter.ButtonPresenter;
import fendato.report.painter.PresenterPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.Format;
import java.text.NumberFormat;

/**
 * Grid lens converts grid object to table lens used by report engine.
 */
public class GridLens extends AttributeTableLens {
   /**
    * Constructor.
    */
   public GridLens(Grid grid) {
      super();
      setTable(new Table(grid));
   }

   /**
    * Leaves the table unset; a subclass must call setTable before the lens is used.
    */
   protected GridLens() {
      super();
   }

   public void setShow3DHeader(boolean header3d) {
      this.header3d = header3d;
   }

   public boolean isShow3DHeader() {
      return header3d;
   }

   class Table extends AbstractTableLens {
      public Table(Grid grid) {
         this.grid = grid;
      }

      @Override
      public int getRowCount() {
         // Header rows are added on top of the grid's data rows: 2 header rows and 10 data rows
         // give 12 report rows, where report row 2 is grid row 0 and report row 0 is grid row -2.
         return grid.getRowCount() + grid.getHeaderRowCount();
      }

      @Override
      public int getColCount() {
         return grid.getColCount() + grid.getHeaderColCount();
      }

      @Override
      public int getHeaderRowCount() {
         return grid.getHeaderRowCount();
      }

      @Override
      public int getHeaderColCount() {
         return grid.getHeaderColCount();
      }

      public int getRowHeight(int r) {
         // Adds 2 to the height the grid reports for the translated row.
         return grid.getRowHeight(r - grid.getHeaderRowCount()) + 2;
      }

      public int getColWidth(int c) {
         return grid.getColWidth(c - grid.getHeaderColCount());
      }

      public Color getRowBorderColor(int r, int c) {
         return Color.gray;
      }

      public Color getColBorderColor(int r, int c) {
         return Color.gray;
      }

      @Override
      public int getRowBorder(int r, int c) {
         // A row of -1 is answered with the border of the last row in the same column.
         if(r == -1) {
            return getRowBorder(getRowCount() - 1, c);
         }

         int b = grid.getBorder(r - grid.getHeaderRowCount(),
            c - grid.getHeaderColCount());

         // Bit 2 of the grid's border mask turns on the row border and bit 1 turns on the column
         // border, so a mask of 3 gives both and a mask of 1 gives no row border.
         if((b & 2) == 0) {
            return 0;
         }

         // map the grid line style to the report line style
         switch(grid.getLineStyle()) {
         case 4097:
            return 4097;
         case 4098:
            return 4098;
         case 4099:
            return 4099;
         case 4113:
            return 4113;
         case 24578:
            return 24578;
         case 24580:
            return 24579;
         case 40962:
            return 40962;
         case 40964:
            return 40963;
         default:
            return 0;
         }
      }

      @Override
      public int getColBorder(int r, int c) {
         if(c == -1) {
            return getColBorder(r, getColCount() - 1);
         }

         int b = grid.getBorder(r - grid.getHeaderRowCount(),
            c - grid.getHeaderColCount());

         // Bit 1 of the same mask governs column borders; the style mapping below matches
         // getRowBorder.
         if((b & 1) == 0) {
            return 0;
         }

         // map the grid line style to the report line style
         switch(grid.getLineStyle()) {
         case 4097:
            return 4097;
         case 4098:
            return 4098;
         case 4099:
            return 4099;
         case 4113:
            return 4113;
         case 24578:
            return 24578;
         case 24580:
            return 24579;
         case 40962:
            return 40962;
         case 40964:
            return 40963;
         default:
            return 0;
         }
      }

      @Override
      public Insets getInsets(int r, int c) {
         return grid.getGap(r - grid.getHeaderRowCount(),
            c - grid.getHeaderColCount());
      }

      @Override
      public Dimension getSpan(int r, int c) {
         return grid.getSpan(r - grid.getHeaderRowCount(),
            c - grid.getHeaderColCount());
      }

      @Override
      public int getAlignment(int r, int c) {
         // Only cells outside both header rows and header columns ask the grid; every header cell
         // gets alignment 0.
         if(r >= grid.getHeaderRowCount() && c >= grid.getHeaderColCount()) {
            return grid.getAlignment(r - grid.getHeaderRowCount(),
                                     c - grid.getHeaderColCount());
         }

         return 0;
      }

      @Override
      public Font getFont(int r, int c) {
         return grid.getFont(r - grid.getHeaderRowCount(),
                              c - grid.getHeaderColCount());
      }

      @Override
      public Color getForeground(int r, int c) {
         return grid.getForeground(r - grid.getHeaderRowCount(),
                                     c - grid.getHeaderColCount());
      }

      @Override
      public Color getBackground(int r, int c) {
         // Header rows are always light gray, but cells in header columns of data rows still ask
         // the grid.
         if(r < grid.getHeaderRowCount()) {
            return Color.lightGray;
         }

         Color color = grid.getBackground(r - grid.getHeaderRowCount(),
                                           c - grid.getHeaderColCount());

         // A cell whose colour equals the grid-wide background gives null, so only cells that
         // differ from it carry their own colour.
         if(color.equals(grid.getBackground())) {
            return null;
         }

         return color;
      }

      @Override
      public Object getObject(int r, int c) {
         Object val = grid.getObject(r - grid.getHeaderRowCount(),
                                           c - grid.getHeaderColCount());
         // With 3D headers on, header cells are wrapped in a button presenter and no format is
         // applied to them.
         if(GridLens.this.header3d &&
            (r < grid.getHeaderRowCount() || c < grid.getHeaderColCount())) {
            // A new presenter painter is built on every call; the value is still read from the
            // grid at its negative header coordinates.
            return new PresenterPainter(val, new ButtonPresenter());
         }
         else {
            Format format = grid.getFormat(r - grid.getHeaderRowCount(),
                                           c - grid.getHeaderColCount());

            try {
               // A NumberFormat given a non-Number parses its text as a double, so "12.5" is
               // formatted as a number. A failed parse is swallowed and the raw value is
               // returned below.
               if(format instanceof NumberFormat) {
                  if(val instanceof Number) {
                     return format.format(val);
                  }
                  else if(val != null) {
                     return format.format(Double.valueOf(val.toString()));
                  }
               }
            }
            catch(Exception e) {
            }

            // With no format, or a number format that could not apply, the raw value is returned.
            return format == null || format instanceof NumberFormat ? val : format.format(val);
         }
      }

      @Override
      public void setObject(int r, int c, Object v) {
         // The lens is read-only; any write attempt throws.
         throw new RuntimeException("Not implemented method: setObject");
      }

      protected Grid grid;
   }

   /**
    * Package-visible so the inner Table can read it through GridLens.this; false by default,
    * leaving header cells formatted like data cells.
    */
   boolean header3d = false;
}
