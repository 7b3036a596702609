package fendato.report.lens.teaset2;

import fendato.grid.Grid;
import fendato.grid.GridCellRenderer;
import fendato.report.Painter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Grid lens converts grid object to table lens used by report engine.
 * It uses GridCellRender to render values that have renderer defined.
 */
public class GridRendererLens extends GridLens {
   /**
    * Constructor.
    */
   public GridRendererLens(Grid grid) {
      // The no-arg super constructor is used so that only RendererTable is installed.
      super();

      setTable(new RendererTable(grid));
   }

   class RendererTable extends GridLens.Table {
      public RendererTable(Grid grid) {
         super(grid);
      }

      @Override
      public Object getObject(int r, int c) {
         // The renderer is looked up by grid coordinates, and the painter is handed the same
         // grid coordinates.
         int r2 = r - grid.getHeaderRowCount();
         int c2 = c - grid.getHeaderColCount();
         GridCellRenderer renderer = grid.getRenderer(r2, c2);

         if(renderer != null) {
            // Cells with a renderer skip both the 3D header wrapping and the formatting.
            return new RenderPainter(renderer, r2, c2, grid.getObject(r2, c2));
         }

         return super.getObject(r, c);
      }
   }

   /**
    * Renderer painter.
    */
   class RenderPainter implements Painter {
      GridCellRenderer rdr;
      Object val;
      int row;
      int col;

      public RenderPainter(GridCellRenderer rdr, int r, int c, Object val) {
         this.rdr = rdr;
         this.val = val;
         this.row = r;
         this.col = c;
      }

      public void paint(Graphics g, int x, int y, int width, int height) {
         // The cell value is pushed into the renderer before every paint and size query, so each
         // reflects this cell.
         rdr.setCellValue(row, col, val);
         // The graphics are clipped and translated to the cell, so the component draws at 0,0.
         g = g.create(x, y, width, height);
         // The renderer must be a Component, or this cast fails.
         Component comp = (Component) rdr;
         comp.setBounds(0, 0, width, height);
         comp.validate();
         comp.paint(g);
         g.dispose();
      }

      public Dimension getPreferredSize() {
         rdr.setCellValue(row, col, val);
         return ((Component) rdr).getPreferredSize();
      }

      public boolean isScalable() {
         return true;
      }
   }
}
