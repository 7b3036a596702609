package fendato.report.filter;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

/**
 * Applies highlight groups to a table: a data cell takes the font and colors
 * of the first highlight of its column's group (or of the group of all
 * cells) whose conditions its row meets. Condition attributes name the
 * columns they test.
 */
public class HighlightFilter extends DefaultTableFilter {
   /**
    * Create a filter over a table.
    */
   public HighlightFilter(TableLens table) {
      super(table);
   }

   /**
    * Set the highlight group of a column, -1 for all cells.
    */
   public void setHighlightGroup(int col, HighlightGroup group) {
      if(group == null) {
         groups.remove(Integer.valueOf(col));
      }
      else {
         groups.put(Integer.valueOf(col), group);
      }

      conds.clear();
   }

   /**
    * Get the font of a cell, the highlight font if one applies.
    */
   @Override
   public Font getFont(int r, int c) {
      Highlight hl = getHighlight(r, c);
      return hl != null && hl.getFont() != null ? hl.getFont() : super.getFont(r, c);
   }

   /**
    * Get the foreground of a cell, the highlight foreground if one applies.
    */
   @Override
   public Color getForeground(int r, int c) {
      Highlight hl = getHighlight(r, c);
      return hl != null && hl.getForeground() != null ? hl.getForeground() :
         super.getForeground(r, c);
   }

   /**
    * Get the background of a cell, the highlight background if one applies.
    */
   @Override
   public Color getBackground(int r, int c) {
      Highlight hl = getHighlight(r, c);
      return hl != null && hl.getBackground() != null ? hl.getBackground() :
         super.getBackground(r, c);
   }

   /**
    * Find the highlight of a cell: its column's group first, then the group
    * of all cells. Header rows are not highlighted.
    */
   private Highlight getHighlight(int r, int c) {
      if(r < getHeaderRowCount()) {
         return null;
      }

      Highlight hl = getHighlight((HighlightGroup) groups.get(Integer.valueOf(c)), r);
      return hl != null ? hl : getHighlight((HighlightGroup) groups.get(Integer.valueOf(-1)), r);
   }

   private Highlight getHighlight(HighlightGroup group, int r) {
      if(group == null) {
         return null;
      }

      String[] names = group.getNames();

      for(int i = 0; i < names.length; i++) {
         Highlight hl = group.getHighlight(names[i]);
         ConditionGroup cond = (ConditionGroup) conds.get(hl);

         if(cond == null) {
            cond = new ConditionGroup(getTable(), hl.getConditionGroup());
            conds.put(hl, cond);
         }

         if(cond.evaluate(getTable(), getBaseRowIndex(r))) {
            return hl;
         }
      }

      return null;
   }

   private Hashtable groups = new Hashtable();
   private Hashtable conds = new Hashtable();
}
