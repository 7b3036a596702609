/*
 * Edits the top-N setting of a summary: a type choice (Top N, Bottom N, Sort All), a group field,
 * a summary field to rank by, and either a count N or an ascending/descending order, all gated by
 * an enable checkbox. validate fills the group and summary choices from grouped column info.
 * populate copies the summary's stored TopNInfo into the controls, and update writes a fresh
 * TopNInfo back. setEnabled runs after each of these and on every type or checkbox change, so
 * enablement and the visible N-or-order card follow the current choices.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupedColumnInfo;
import fendato.report.internal.binding.HierField;
import fendato.report.internal.binding.TopNInfo;
import fendato.util.Catalog;
import fendato.util.internal.NumField;
import fendato.widget.Grid2Layout;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class TopNPane extends SummaryPane {
   /**
    * Return the display name of this pane.
    */
   public static String name() {
      return Catalog.getString("Top N");
   }

   /**
    * Return the display name of this pane. Sub-class to override this
    * method to change display name.
    */
   public String getDisplayName() {
      return name();
   }

   /**
    * Constructor.
    */
   public TopNPane() {
      Grid2Layout gl =
         new Grid2Layout(new Insets(5,5,5,5));
      // Grid2Layout alignment flags
      int labelAlign = 20;
      int compAlign = 17;
      int lastAlign = 18;
      Container all = new JPanel();
      all.setLayout(gl);

      typeCB.setName("TypeCB");
      groupCB.setName("GroupCB");
      sumCB.setName("SummaryCB");
      all.add(typeCB, gl.at(0,0,1,1,labelAlign));
      all.add(new JLabel(Catalog.getString("of group ") + ":"), gl.at(0,1,1,1,labelAlign));
      all.add(groupCB, gl.at(0,2,1,1,compAlign));
      all.add(new JLabel(Catalog.getString("Sorted by summary of ") + ":"),
         gl.at(1,0,1,2,labelAlign));
      all.add(sumCB, gl.at(1,2,1,1,compAlign));

      opPnl.setLayout(opLO);
      Container donPnl = new JPanel();
      donPnl.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      donPnl.add(new JLabel(Catalog.getString("where N is")+":"));
      donPnl.add(nTF);
      // The two cards share opPnl, and setEnabled switches between them by these names.
      opPnl.add(donPnl, "nPane");
      Container orderPnl = new JPanel();
      orderPnl.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      orderPnl.add(ascRB);
      orderPnl.add(descRB);
      opPnl.add(orderPnl, "orderPane");
      all.add(opPnl, gl.at(2,1,1,2,compAlign));

      all.add(new JPanel(), gl.at(3,1,1,3,lastAlign));
      all.add(enableCB, gl.at(4,0,1,2,compAlign));

      this.add(all);
      // Switching type or ticking the checkbox must refresh enablement and the shown card.
      typeCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            setEnabled();
         }
      });
      enableCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            setEnabled();
         }
      });

      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(ascRB);
      buttonGroup.add(descRB);
      // Ascending is the default order used by Sort All when nothing has been populated.
      ascRB.setSelected(true);

      // The models are still empty here, so the checkbox starts disabled until validate supplies
      // both groups and summaries.
      setEnabled();
   }

   /**
    * Reset ui with new info.
    */
   public void validate(ColumnInfo info) {
      super.validate(info);
      // Info that is not grouped leaves the models untouched, so earlier choices stay listed.
      if(info instanceof GroupedColumnInfo) {
         GroupedColumnInfo cinfo = (GroupedColumnInfo)info;
         if (groupMD.getSize() > 0) {
            groupMD.removeAllElements();
         }
         if (sumMD.getSize() > 0) {
            sumMD.removeAllElements();
         }
         // Both lists are filled only when groups and summaries exist together; otherwise both
         // stay empty and setEnabled keeps the checkbox disabled.
         if (cinfo.hasGroup() && cinfo.hasSummary()) {
            for(int i = 0; i < cinfo.groupSize(); i++) {
               Field gfield = cinfo.groupAt(i);

               addFieldToComboBox(groupMD, gfield);
            }
            for(int i = 0; i < cinfo.summarySize(); i++) {
               Field sfield = cinfo.summaryAt(i);

               addFieldToComboBox(sumMD, sfield);
            }
         }
      }

      groupCB.setModel(groupMD);
      sumCB.setModel(sumMD);
      setEnabled();
   }

   /**
    * Populate ui.
    */
   public void populate() {
      // The stored column names are resolved back to field objects through columns so the combo
      // boxes can select the matching entries.
      TopNInfo topn = ((DefaultSummaryInfo) summary).getTopNInfo();

      groupCB.setSelectedItem(
         columns.findField(topn.getTopNGroupCol()));
      sumCB.setSelectedItem(
         columns.findField(topn.getTopNSummaryColName()));
      // Reverse maps to Bottom N (index 1) with ascending order; otherwise it maps to Top N (index
      // 0) with descending. The radio choice matters only if the count below turns out to mean
      // Sort All.
      if(topn.isTopNReverse()) {
         ascRB.setSelected(true);
         typeCB.setSelectedIndex(1);
      }
      else {
         descRB.setSelected(true);
         typeCB.setSelectedIndex(0);
      }

      int n = topn.getTopN();

      // Integer.MAX_VALUE marks Sort All; nTF then keeps its old value and only the order radios
      // carry meaning.
      if(n == Integer.MAX_VALUE) {
         typeCB.setSelectedIndex(2);
      }
      else {
         nTF.setValue(n);
      }

      // A count of 0 or less means top-N is off, so the checkbox is cleared.
      enableCB.setSelected(n > 0);
      enableCB.setEnabled(n > 0);

      setEnabled();
   }

   /**
    * Update the summary's top n info from ui.
    */
   public boolean update() {
      TopNInfo topn = new TopNInfo();

      // Example: Bottom N with N set to 5 stores reverse true and count 5, which populate maps
      // back to index 1.
      if(enableCB.isSelected() && enableCB.isEnabled()) {
         // Sort All needs no count; for Top and Bottom a count of zero or less aborts with a
         // message and leaves the summary's TopNInfo unchanged.
         if (typeCB.getSelectedIndex() < 2 && nTF.intValue() <= 0) {
            JOptionPane.showMessageDialog(this, invalid_N);
            return false;
         }

         topn.setTopNGroupCol((Field) groupCB.getSelectedItem());
         topn.setTopNSummaryCol((Field) sumCB.getSelectedItem());

         switch (typeCB.getSelectedIndex()) {
         case 0:
            topn.setTopNReverse(false);
            topn.setTopN(nTF.intValue());
            break;
         case 1:
            topn.setTopNReverse(true);
            topn.setTopN(nTF.intValue());
            break;
         case 2:
            // For Sort All the order comes from the radio buttons, and ascending means reverse.
            topn.setTopNReverse(ascRB.isSelected());
            topn.setTopN(Integer.MAX_VALUE);
            break;
         }
      }
      else {
         // A count of 0 is how a disabled top-N is stored, matching the n > 0 test in populate.
         topn.setTopN(0);
      }

      ((DefaultSummaryInfo)summary).setTopNInfo(topn);

      return true;
   }

   /**
    * Set enabled for all components.
    */
   void setEnabled() {
      // The enable read here is the inherited flag, since the local below is not yet in scope. The
      // checkbox is usable only when that flag is set and both lists hold entries.
      enableCB.setEnabled((enable && (groupMD.getSize() > 0)) &&
                          (sumMD.getSize() > 0));

      // From here on, the controls follow the checkbox being both usable and ticked.
      boolean enable = enableCB.isEnabled() && enableCB.isSelected();

      typeCB.setEnabled(enable);
      groupCB.setEnabled(enable);
      sumCB.setEnabled(enable);
      nTF.setEnabled(enable);
      ascRB.setEnabled(enable);
      descRB.setEnabled(enable);

      // Sort All replaces the N field with the order radios.
      boolean noN = typeCB.getSelectedIndex() == 2;

      if(noN) {
         opLO.show(opPnl, "orderPane");
      }
      else {
         opLO.show(opPnl, "nPane");
      }
   }

   /**
    * Hierarchical fields are flattened depth-first, so only their leaf fields become choices, in
    * child order.
    */
   private void addFieldToComboBox(DefaultComboBoxModel model, Field gfield) {
      if (gfield instanceof HierField) {
         HierField hfield = (HierField) gfield;

         for (int i = 0; i < hfield.size(); i++) {
            addFieldToComboBox(model, hfield.fieldAt(i));
         }
      }
      else {
         model.addElement(gfield);
      }
   }

   /**
    * The order is fixed: indexes 0, 1 and 2 are what populate, update and setEnabled test.
    */
   static final String [] type_strs = new String [] {
      Catalog.getString("Top N"), Catalog.getString("Bottom N"),
      Catalog.getString("Sort All")
   };

   static final String invalid_N = Catalog.getString("N must be greater than zero!");

   JComboBox groupCB = new JComboBox();
   JComboBox sumCB = new JComboBox();
   JComboBox typeCB = new JComboBox(type_strs);
   NumField nTF = new NumField(3, true);
   JRadioButton ascRB = new JRadioButton(Catalog.getString("Ascending"));
   JRadioButton descRB = new JRadioButton(Catalog.getString("Descending"));
   JCheckBox enableCB = new JCheckBox(Catalog.getString("Select Top N Groups"));
   JPanel opPnl = new JPanel();
   CardLayout opLO = new CardLayout();
   /**
    * These backing models are rebuilt by validate and reattached to the combo boxes each time.
    */
   DefaultComboBoxModel groupMD = new DefaultComboBoxModel();
   DefaultComboBoxModel sumMD = new DefaultComboBoxModel();
}
