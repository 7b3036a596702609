/*
 * Lets the user pick a report element's data source from four tree panes (query, data model,
 * report data, parameter) shown as radio-selected cards, with an option pane below. setContext
 * must run before populate and update: it passes the context to each tree, decides whether the
 * element inherits its section's query, enables the cards allowed for the element type and
 * initializes the trees. populate copies the bound SourceAttr, or a clone of the inherited query,
 * into the selected card, its tree and the options; update writes the tree's SourceInfo, the card
 * index and a band-level property back. Tab changes and tree selections re-evaluate whether the
 * options are editable.
 */
package fendato.report.design.binding;

import fendato.report.ChartElement;
import fendato.report.FormElement;
import fendato.report.ReportElement;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.design.DesignFilterContext;
import fendato.report.internal.BaseElement;
import fendato.report.internal.FilterContext;
import fendato.report.internal.SectionXElement;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SourcePane is the binding pane for choosing data source of a report,
 * corresponding to {@link fendato.report.internal.binding.SourceAttr SourceAttr}.
 * It provides various types of data source.
 *
 * @see fendato.report.internal.binding.SourceAttr
 */
class SourcePane extends FilterPane {
   /**
    * Constructor: Construct a source pane.
    */
   public SourcePane() {
      setLayout(new BorderLayout());
      // The tree panes and names must exist before getCenterPane, because prepareTab builds the
      // card pane from them.
      prepareTreePanes();
      add(getCenterPane(), BorderLayout.CENTER);
   }

   /**
    * Populate the source pane.
    */
   public void populate() {
      SourceAttr attr = (SourceAttr) this.attr;

      // When inherited, the section's query is shown in place of the element's own attribute,
      // flagged as inherited.
      if(isInherited()) {
         attr = (SourceAttr) inheritQuery.clone();
         attr.setInherited(true);
      }

      // The card index is used directly as the SourceAttr type, so a NONE type falls back to the
      // NORMAL card.
      tab.setSelectedIndex(attr.getType() == SourceAttr.NONE ?
         SourceAttr.NORMAL : attr.getType());
      getCurrentTree().setSourceInfo(attr.getSourceInfo());
      options.populate(attr);
      setEnabled();
   }

   // update the data source.
   protected boolean update(boolean check) {
      SourceInfo sinfo = getCurrentTree().getSourceInfo();
      SourceAttr attr = (SourceAttr) this.attr;

      // A blank source is stored as NONE whatever card is selected, so an emptied tree clears the
      // type.
      attr.setType(sinfo.isSourceBlank() ? SourceAttr.NONE : tab.getSelectedIndex());
      attr.setSourceInfo(sinfo);
      attr.setInherited(isInherited());
      int bandlevel = getBandLevel();
      // Stored only for an inherited source whose band was found; for example a chart in a header
      // band one nested section down stores "1", and otherwise the property is set to null.
      attr.setProperty("bandlevel",
         (isInherited()) && bandlevel != -1 ? bandlevel + "" : null);

      options.update(attr);

      return true;
   }

   /**
    * Set the columns.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
   }

   /**
    * Set context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;

      for(int i = 0; i < treepanes.length; i++) {
         treepanes[i].setContext(context);
      }

      // setInherited must come first: setTreeEnabled, initTree and setEnabled all read
      // inheritQuery through isInherited.
      setInherited();
      setTreeEnabled();
      initTree();
      setEnabled();
   }

   /**
    * Clone the pane.
    */
   public Object clone() {
      return new SourcePane();
   }

   // Prepare the center pane.
   private JPanel getCenterPane() {
      JPanel centerPane = new JPanel();

      centerPane.setLayout(new BorderLayout());
      prepareTab();
      centerPane.add(tab, BorderLayout.CENTER);
      centerPane.add(options, BorderLayout.SOUTH);

      return centerPane;
   }

   // Prepare the tree panes.
   private void prepareTreePanes() {
      treepanes = new TreePane[PANES];
      names = new String[PANES];

      treepanes[0] = new QueryPane();
      treepanes[1] = new DataModelPane();
      treepanes[2] = new ReportDataPane();
      treepanes[3] = new ParameterPane();

      names[0] = QUERY;
      names[1] = MODEL;
      names[2] = REPORT;
      names[3] = PARAMETER;

      // Each tree's selection changes re-run setEnabled so the options follow whether a path is
      // selected.
      for(int i = 0; i < treepanes.length; i++) {
         treepanes[i].addItemListener(selListener);
      }
   }

   // Prepare the tab.
   private void prepareTab() {
      tab = new RadioCardPane(treepanes, names);
      tab.addChangeListener(tabListener);
      tab.addActionListener(actionListener);
   }

   private void initTree() {
      for(int i = 0; i < treepanes.length; i++) {
         treepanes[i].init();
         treepanes[i].setInherited(isInherited());
      }
   }

   String getSelectedSource() {
      return getCurrentTree().getSuffix();
   }

   private TreePane getCurrentTree() {
      return (TreePane) tab.getSelectedComponent();
   }

   private void setTreeEnabled() {
      ReportElement elem = ((FilterContext) context).getReportElement();

      // disable some data source
      boolean[] enables = new boolean[PANES];

      // The query card is always allowed; data model for all but text, text box and form elements;
      // report data only for elements of type "Table"; parameter only for text and text box
      // elements.
      enables[0] = true;
      if(!(elem instanceof TextElement || elem instanceof TextBoxElement ||
         elem instanceof FormElement)) {
         enables[1] = true;
      }
      if(elem.getType().equals("Table")) {
         enables[2] = true;
      }
      if(elem instanceof TextElement || elem instanceof TextBoxElement) {
         enables[3] = true;
      }

      for(int i = 0; i < enables.length; i++) {
         // While inherited, only the card whose index equals the inherited query's type stays
         // enabled, and only if the element type allows it.
         tab.setEnabledAt(i, enables[i] &&
            (!isInherited() || i == inheritQuery.getType()));
      }
   }

   private void setInherited() {
      BaseElement elem =
         (BaseElement) ((FilterContext) context).getReportElement();
      Object parent = elem.getParent();

      // Only a chart placed in a section band inherits. For any other element, inheritQuery is
      // cleared.
      if(parent instanceof SectionBand && elem instanceof ChartElement) {
         // Finds the section element painting the chart's parent band on the current page and
         // reads that section's source attribute.
         SourceAttr attr = ((SectionXElement)
            context.getDesignView().getCurrentPage().getSectionPaintable(
               (SectionBand) parent).getElement()).getSourceAttr();

         if(attr != null && !attr.isBlank()) {
            inheritQuery = (SourceAttr) attr.clone();
         }
         else {
            inheritQuery = null;
         }
      }
      else {
         inheritQuery = null;
      }
   }

   private boolean isInherited() {
      SourceAttr attr = (SourceAttr) this.attr;

      // Inheritance is detected by comparing source infos, so an element whose own source differs
      // from the section's query counts as not inherited.
      if(inheritQuery == null || attr == null) {
         return false;
      }

      SourceInfo info = attr.getSourceInfo();

      return inheritQuery.getSourceInfo().equals(info);
   }

   private int getBandLevel() {
      if(isInherited()) {
         BaseElement elem =
            (BaseElement) ((FilterContext) context).getReportElement();
         SectionBand sband = (SectionBand) elem.getParent();

         SectionLens section = ((SectionXElement)
            context.getDesignView().getCurrentPage().getSectionPaintable(
               sband).getElement()).getSection();
         int level = 0;

         // Descends through nested section contents, counting depth until the band is found in a
         // header or footer; a content that is not a SectionLens ends the search with -1.
         while(true) {
            if(containsBand(section.getSectionHeader(), sband) ||
               containsBand(section.getSectionFooter(), sband)) {
               break;
            }

            Object obj = section.getSectionContent();

            if(!(obj instanceof SectionLens)) {
               return -1;
            }

            section = (SectionLens) obj;
            level++;
         }

         return level;
      }

      return -1;
   }

   private boolean containsBand(SectionBand[] bands, Object band) {
      // Bands are compared by identity, not equals.
      for(int i = 0; i < bands.length; i++) {
         if(bands[i] == band) {
            return true;
         }
      }

      return false;
   }

   private void setEnabled() {
      // Options are locked for an inherited source and when the current tree has no selected path.
      options.setEnabled(!isInherited() &&
         getCurrentTree().getSelectedPath() != null);
   }

   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         SourceAttr attr = (SourceAttr) SourcePane.this.attr;
         int type = attr == null ? SourceAttr.NONE : attr.getType();

         // A change event is fired only when the chosen card differs from the stored type; a null
         // attribute counts as NONE.
         if(tab.getSelectedIndex() != type) {
            SourcePane.this.fireBindingChangeEvent(
               new BindingChangeEvent(SourcePane.this));
         }
      }
   };

   ChangeListener tabListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
         setEnabled();
      }
   };

   ItemListener selListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
         setEnabled();
      }
   };

   SourceAttr inheritQuery = null;
   static String MODEL = Catalog.getString("Data Model");
   static String QUERY = Catalog.getString("Query");
   static String PARAMETER = Catalog.getString("Parameter");
   static String REPORT = Catalog.getString("Report Data");
   static int PANES = 4;

   private RadioCardPane tab;
   private TreePane[] treepanes;
   private String[] names;
   private SourceOptionPane options = new SourceOptionPane();

   private static final String no_query_msg = Catalog.getString("Query must be selected!");
}
