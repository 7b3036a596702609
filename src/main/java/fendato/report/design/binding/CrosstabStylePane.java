/*
 * Edits the foreground, background and font of each row-group and column-group field of a crosstab
 * summary, and opens a dialog for the crosstab grid. validate flattens the row and column groups
 * into two list models, each ending with its own grand-total entry, and populate copies the styles
 * from the summary's CrosstabStyleInfo into six hashtables keyed by those list entries. Selecting
 * an entry first saves the editors into the tables for the previous entry, then loads the editors
 * for the new one. update builds a fresh CrosstabStyleInfo from the tables, keeps the existing
 * grid and stores it on the summary.
 */
package fendato.report.design.binding;

import fendato.report.design.FontCanvas;
import fendato.report.filter.CrosstabGrid;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.CrosstabColumnInfo;
import fendato.report.internal.binding.CrosstabStyleInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.util.Catalog;
import fendato.util.internal.Property2Panel;
import fendato.widget.ColorComboBox;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Pane contains binding information for CrosstabStyleInfo.
 */
class CrosstabStylePane extends SummaryPane {
   /**
    * Get the name.
    */
   public static String name() {
      return Catalog.getString("Crosstab Grid");
   }

   /**
    * Get the name.
    */
   public String getDisplayName() {
      return name();
   }

   /**
    * Construct the pane.
    */
   public CrosstabStylePane() {
      Container p = new JPanel();
      Grid2Layout l = new Grid2Layout(new Insets(5, 5, 5, 5));
      p.setLayout(l);

      JScrollPane rsp = new JScrollPane(rowStyleLT);
      rsp.setName("Rows");
      JScrollPane csp = new JScrollPane(colStyleLT);
      csp.setName("Columns");
      rsp.setPreferredSize(new Dimension(200, 80));
      csp.setPreferredSize(new Dimension(200, 80));

      Insets bins = new Insets(2, 10, 2, 20);
      p.add(new JLabel(Catalog.getString("Columns") + ":"),
            l.at(0, 2, 1, 2, 33, bins));
      p.add(csp, l.at(1, 2, 1, 2, 9, bins));
      p.add(new JLabel(Catalog.getString("Rows") + ":"),
            l.at(1, 0, 1, 2, 33, bins));
      p.add(rsp, l.at(2, 0, 1, 2, 9, bins));

      // The property panel places Foreground and Font on its first row and Background alone on its
      // second, following the rows of the array.
      Property2Panel pp = new Property2Panel();
      pp.add(Catalog.getString("Options"),
         new Object[][] {
            { Catalog.getString("Foreground") + ":", fgCB,
              Catalog.getString("Font") + ":", fontCB },
            { Catalog.getString("Background") + ":", bgCB }
         }
      );

      fgCB.setName("ForegroundB");
      ((Component) fontCB).setName("FontB");
      bgCB.setName("BackgroundB");
      p.add(pp, l.at(3, 0, 1, 4, 64));
      p.add(gridB, l.at(4, 0, 1, 1, 1));
      gridB.setName("FormatGrid");
      p.add(removeStylesB, l.at(4, 3, 1, 1, 4));
      removeStylesB.setName("RemoveStyles");

      setLayout(new BorderLayout());
      add(p, BorderLayout.CENTER);

      // The listeners are attached after layout; populateRowColumns detaches and reattaches them
      // around every rebuild of the list models.
      rowStyleLT.addListSelectionListener(rowStyleListener);
      colStyleLT.addListSelectionListener(colStyleListener);
      gridB.addActionListener(gridListener);
      // This replaces the name FormatGrid set a few lines above, so the button ends up named
      // gridB.
      gridB.setName("gridB");
      removeStylesB.addActionListener(removeStylesListener);
   }

   /**
    * Set the column information.
    */
   public void validate(ColumnInfo columns) {
      // After the superclass handles the new column info, the lists are rebuilt from the inherited
      // columns field.
      super.validate(columns);
      populateRowColumns();
   }

   /**
    * Populate the information into the pane.
    */
   public void populate() {
      // The cast assumes the summary is a CrosstabSummaryInfo; any other type throws
      // ClassCastException here.
      CrosstabStyleInfo info = ((CrosstabSummaryInfo) summary).getCrosstabStyleInfo();

      rowForeground.clear();
      rowBackground.clear();
      rowFont.clear();

      for(int i = 0; i < rowStyleMD.size(); i++) {
         Field fld = (Field) rowStyleMD.elementAt(i);
         Field key = fld;

         // The list shows rowGrand, but the style info stores the row grand total under the shared
         // GRAND key, so the lookup uses GRAND while the table still stores the entry under
         // rowGrand.
         if(fld != null && fld == rowGrand) {
	    key = GRAND;
         }

         Color fg = info.getRowForeground(key);

         // Only non-null values are stored, so a field missing from a table means that style is
         // not set.
         if(fg != null) {
            rowForeground.put(fld, fg);
         }

         Color bg = info.getRowBackground(key);

         if(bg != null) {
            rowBackground.put(fld, bg);
         }

         Font font = info.getRowFont(key);

         if(font != null) {
            rowFont.put(fld, font);
         }
      }

      colForeground.clear();
      colBackground.clear();
      colFont.clear();

      for(int i = 0; i < colStyleMD.size(); i++) {
         Field fld = (Field) colStyleMD.elementAt(i);
         Field key = fld;

         if(fld != null && fld == colGrand) {
	    key = GRAND;
         }

         Color fg = info.getColForeground(key);

         if(fg != null) {
            colForeground.put(fld, fg);
         }

         Color bg = info.getColBackground(key);

         if(bg != null) {
            colBackground.put(fld, bg);
         }

         Font font = info.getColFont(key);

         if(font != null) {
            colFont.put(fld, font);
         }
      }

      // Both indices are reset before the lists are cleared. The clear events reach the list
      // listeners, which return because nothing is selected, and populateCurrentStyle then blanks
      // and disables the editors.
      styler = -1;
      stylec = -1;
      rowStyleLT.clearSelection();
      colStyleLT.clearSelection();
      populateCurrentStyle();
   }

   /**
    * Update the UI to the information.
    */
   public boolean update() {
      // Edits still in the editors for the selected entry reach the tables first; otherwise the
      // last change made before pressing OK would be lost.
      updateCurrentStyle();

      CrosstabSummaryInfo summary = (CrosstabSummaryInfo)this.summary;
      // The grid is taken from the current info because the tables hold only styles; gridListener
      // writes the grid straight onto that info.
      CrosstabGrid grid = summary.getCrosstabStyleInfo().getGrid();

      // A new info is built, so only fields now in the lists keep styles. Each listed field gets
      // all three setters, with null where the table has no entry.
      CrosstabStyleInfo info = new CrosstabStyleInfo();
      info.setGrid(grid);

      for(int i = 0; i < rowStyleMD.size(); i++) {
         Field fld = (Field) rowStyleMD.elementAt(i);
         Field key = fld;

         if(fld != null && fld == rowGrand) {
	    key = GRAND;
         }

         info.setRowForeground(key, (Color) rowForeground.get(fld));
         info.setRowBackground(key, (Color) rowBackground.get(fld));
         info.setRowFont(key, (Font) rowFont.get(fld));
      }

      for(int i = 0; i < colStyleMD.size(); i++) {
         Field fld = (Field) colStyleMD.elementAt(i);
         Field key = fld;

         if(fld != null && fld == colGrand) {
	    key = GRAND;
         }

         info.setColForeground(key, (Color) colForeground.get(fld));
         info.setColBackground(key, (Color) colBackground.get(fld));
         info.setColFont(key, (Font) colFont.get(fld));
      }

      summary.setCrosstabStyleInfo(info);
      return true;
   }

   /**
    * A row selection wins over a column selection; with neither selected, the editors are set to
    * null and disabled.
    */
   private void populateCurrentStyle() {
      if(styler >= 0) {
         setEnabledStyle(true);
         Field fld = (Field) rowStyleMD.elementAt(styler);
         fgCB.setSelectedColor((Color) rowForeground.get(fld));
         bgCB.setSelectedColor((Color) rowBackground.get(fld));
         fontCB.setDisplayFont((Font) rowFont.get(fld));
      }
      else if(stylec >= 0) {
         setEnabledStyle(true);
         Field fld = (Field) colStyleMD.elementAt(stylec);
         fgCB.setSelectedColor((Color) colForeground.get(fld));
         bgCB.setSelectedColor((Color) colBackground.get(fld));
         fontCB.setDisplayFont((Font) colFont.get(fld));
      }
      else {
         fgCB.setSelectedColor(null);
         bgCB.setSelectedColor(null);
         fontCB.setDisplayFont(null);
         setEnabledStyle(false);
      }
   }

   /**
    * A null editor value removes the table entry instead of storing it, because Hashtable rejects
    * null values. Nothing is saved when no entry is selected.
    */
   private void updateCurrentStyle() {
      if(styler >= 0) {
         Field fld = (Field) rowStyleMD.elementAt(styler);
         Color color = fgCB.getSelectedColor();

         if(color != null) {
            rowForeground.put(fld, color);
         }
         else {
            rowForeground.remove(fld);
         }

         color = bgCB.getSelectedColor();

         if(color != null) {
            rowBackground.put(fld, color);
         }
         else {
            rowBackground.remove(fld);
         }

         Font font = fontCB.getDisplayFont();

         if(font != null) {
            rowFont.put(fld, font);
         }
         else {
            rowFont.remove(fld);
         }
      }
      else if(stylec >= 0) {
         Field fld = (Field) colStyleMD.elementAt(stylec);
         Color color = fgCB.getSelectedColor();

         if(color != null) {
            colForeground.put(fld, color);
         }
         else {
            colForeground.remove(fld);
         }

         color = bgCB.getSelectedColor();

         if(color != null) {
            colBackground.put(fld, color);
         }
         else {
            colBackground.remove(fld);
         }

         Font font = fontCB.getDisplayFont();

         if(font != null) {
            colFont.put(fld, font);
         }
         else {
            colFont.remove(fld);
         }
      }
   }

   /**
    * The editors are enabled only when the inherited enable flag is set and an entry is selected.
    */
   private void setEnabledStyle(boolean b) {
      fgCB.setEnabled(enable && b);
      bgCB.setEnabled(enable && b);
      fontCB.setEnabled(enable && b);
   }

   private void populateRowColumns() {
      // Column info of any other type leaves the lists and the current selection as they were.
      if(!(columns instanceof CrosstabColumnInfo)) { // not mine
         return;
      }

      // With the listeners detached, clearing and refilling the models cannot run selection
      // handling on a half-built list. The current edits are saved while styler and stylec still
      // index the old models.
      rowStyleLT.removeListSelectionListener(rowStyleListener);
      colStyleLT.removeListSelectionListener(colStyleListener);
      updateCurrentStyle();
      styler = -1;
      stylec = -1;
      rowStyleMD.removeAllElements();
      colStyleMD.removeAllElements();
      CrosstabColumnInfo info = (CrosstabColumnInfo) columns;

      for(int i = 0; i < info.rowGroupSize(); i++) {
         addFieldToList(rowStyleMD, info.rowGroupAt(i));
      }

      // The grand total goes last, so its index equals the leaf count. For example, a hierarchy of
      // three levels plus one plain field puts rowGrand at index 4.
      rowStyleMD.addElement(rowGrand);

      for(int i = 0; i < info.colGroupSize(); i++) {
         addFieldToList(colStyleMD, info.colGroupAt(i));
      }

      colStyleMD.addElement(colGrand);
      rowStyleLT.addListSelectionListener(rowStyleListener);
      colStyleLT.addListSelectionListener(colStyleListener);
      // Both indices are -1 at this point, so the editors come out cleared and disabled. The style
      // tables themselves are not cleared.
      populateCurrentStyle();
   }

   /**
    * Recurses depth-first and adds only leaf fields, never the HierField itself, so nested
    * hierarchies come out as one flat list in their order.
    */
   private void addFieldToList(DefaultListModel md, Field field) {
      if(field instanceof HierField) {
         HierField hier = (HierField) field;

         for(int i = 0; i < hier.size(); i++) {
            addFieldToList(md, hier.fieldAt(i));
         }
      }
      else {
         md.addElement(field);
      }
   }

   /**
    * Listener on the row style list.
    */
   ListSelectionListener rowStyleListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Events with no selection are ignored. This includes the one raised when the other
         // listener clears this list, which would otherwise wipe the new selection.
         if(rowStyleLT.getSelectedIndex() < 0) {
            return;
         }

         // Saving must come before the index changes, because updateCurrentStyle writes to the
         // entry that styler or stylec still points to.
         updateCurrentStyle();
         stylec = -1;
         colStyleLT.clearSelection();
         styler = rowStyleLT.getSelectedIndex();
         populateCurrentStyle();
      }
   };

   /**
    * Listener on the column style list.
    */
   ListSelectionListener colStyleListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Events with no selection are ignored, the same as for the row list, so clearing this
         // list from the row listener has no effect.
         if(colStyleLT.getSelectedIndex() < 0) {
            return;
         }

         updateCurrentStyle();
         styler = -1;
         rowStyleLT.clearSelection();
         stylec = colStyleLT.getSelectedIndex();
         populateCurrentStyle();
      }
   };

   /**
    * Listener on the grid.
    */
   ActionListener gridListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         CrosstabStyleInfo info = ((CrosstabSummaryInfo) summary).getCrosstabStyleInfo();
         // A null result leaves the grid unchanged. The new grid goes onto the existing info and
         // is carried over by update.
         CrosstabGrid grid = CrosstabGridDialog.show(CrosstabStylePane.this, info.getGrid());

         if(grid != null) {
            info.setGrid(grid);
         }
      }
   };

   /**
    * Listener to remove styles.
    */
   ActionListener removeStylesListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         CrosstabSummaryInfo sinfo = (CrosstabSummaryInfo) summary;
         // After the stored styles are reset, populate reloads the tables from the reset info and
         // clears the selection.
         sinfo.getCrosstabStyleInfo().reset();
         populate();
      }
   };

   /**
    * Row and column grand totals are separate instances with the same label, so identity tests
    * tell them apart. Being static, they are shared by every pane.
    */
   static Field rowGrand = new Field(Catalog.getString("Grand Total"));
   static Field colGrand = new Field(Catalog.getString("Grand Total"));
   /**
    * GRAND is the single key that the style info uses for a grand total, for both rows and
    * columns.
    */
   static Field GRAND = new Field("");
   /**
    * These are the selected indices into the row and column models, or -1. At most one of them is
    * non-negative at a time.
    */
   int styler = -1, stylec = -1;
   /**
    * Each table maps a Field object from a list model to a Color or Font; an entry is present only
    * when that style is set.
    */
   Hashtable rowForeground = new Hashtable();
   Hashtable colForeground = new Hashtable();
   Hashtable rowBackground = new Hashtable();
   Hashtable colBackground = new Hashtable();
   Hashtable rowFont = new Hashtable();
   Hashtable colFont = new Hashtable();

   DefaultListModel rowStyleMD = new DefaultListModel();
   DefaultListModel colStyleMD = new DefaultListModel();
   JList rowStyleLT = new JList(rowStyleMD);
   JList colStyleLT = new JList(colStyleMD);
   ColorComboBox fgCB = new ColorComboBox();
   ColorComboBox bgCB = new ColorComboBox();
   FontCanvas fontCB = new FontCanvas();
   JButton gridB = new JButton(Catalog.getString("Format Grid") + "...");
   JButton removeStylesB = new JButton(Catalog.getString("Remove All Styles"));
}
