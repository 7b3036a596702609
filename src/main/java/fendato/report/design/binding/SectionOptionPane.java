/*
 * Edits how a section element generates and shows its fields: text boxes, removal or no generation
 * of fields, gaps, one of three layouts, field names and blank-band suppression. When the
 * context's element is a SectionXElement, values are read from and written to its properties;
 * otherwise they go to DesignEnv under keys prefixed with section., acting as design-wide
 * defaults. populateProperties loads the controls and update writes them back. Choosing not to
 * generate fields unchecks and disables removing existing ones, both on click and on load.
 */
package fendato.report.design.binding;

import fendato.util.gui.DesignEnv;
import fendato.report.design.DesignFilterContext;
import fendato.report.internal.FilterContext;
import fendato.report.internal.SectionXElement;
import fendato.util.Catalog;
import fendato.util.internal.NumField;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

/**
 * Summary pane to set options for section element.
 */
class SectionOptionPane extends SummaryPane {
   /**
    * Static so the title is available without an instance; getDisplayName returns the same text.
    */
   public static String name() {
      return Catalog.getString("Section Option");
   }

   public String getDisplayName() {
      return name();
   }

   public SectionOptionPane() {
      setLayout(new BorderLayout(5,5));
      Property2Panel pane = new Property2Panel();
      add(pane, BorderLayout.CENTER);
      pane.add(Catalog.getString("Generation Options"),
	       new Object[][]{
		  { textboxCB, Catalog.getString("Vertical Gap")+":", vgapTF },
		  { sectionRemoveCB, Catalog.getString("Horizontal Gap")+":",
		    hgapTF},
		  { sectionNotGenCB }
	       });

      // Removing existing fields makes no sense when none are generated, so it is unchecked and
      // locked; clearing the option only unlocks it and does not restore the earlier value.
      sectionNotGenCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(sectionNotGenCB.isSelected()) {
               sectionRemoveCB.setSelected(false);
               sectionRemoveCB.setEnabled(false);
            }
            else {
               sectionRemoveCB.setEnabled(true);
            }
         }
      });

      pane.add(Catalog.getString("Generation Layout"),
	       new Object[][]{
		  { row1CB, rowNCB },
		  { formCB },
	       });
      pane.add(Catalog.getString("Presentation"),
	       new Object[][]{
		  { fieldNameCB, suppressBlankCB }
	       });

      // Grouping makes the three layout choices mutually exclusive, and populateProperties always
      // selects one, so update sees exactly one selected.
      ButtonGroup bg = new ButtonGroup();

      bg.add(row1CB);
      bg.add(rowNCB);
      bg.add(formCB);

      // At construction elem is still null, so values come from DesignEnv or the built-in
      // defaults.
      populateProperties(false);
   }

   /**
    * Set the design filter context, this should be called before populate.
    */
   public void setContext(DesignFilterContext ctx) {
      // A context whose element is not a section leaves elem unchanged, so the pane keeps using
      // the earlier element or DesignEnv.
      if(((FilterContext) ctx).getReportElement() instanceof SectionXElement) {
	 this.elem = (SectionXElement) ((FilterContext) ctx).getReportElement();
      }

      populateProperties(false);
   }

   /**
    * Called when needs to populate initial values if any.
    */
   public void populate() {
      populateProperties(false);
   }

   /**
    * Validate the settings.
    */
   public boolean isValid() {
      return true;
   }

   /**
    * Update the config to reflect the current setting.
    */
   public boolean update() {
      writeProperty("gen.textbox",
		    String.valueOf(textboxCB.isSelected()) + "");
      writeProperty("gen.removeAll",
		    String.valueOf(sectionRemoveCB.isSelected()) + "");
      writeProperty("gen.notGen",
                    String.valueOf(sectionNotGenCB.isSelected()) + "");
      writeProperty("field.name", String.valueOf(fieldNameCB.isSelected()) + "");
      writeProperty("suppress.blank", String.valueOf(suppressBlankCB.isSelected()) + "");
      // An empty gap field is written as null rather than an empty string; if the element then
      // reports null, the next load falls back to DesignEnv and then to the default.
      writeProperty("gen.vgap", (vgapTF.getText().length() > 0 ?
				     vgapTF.getText() : null));
      writeProperty("gen.hgap", (hgapTF.getText().length() > 0 ?
				     hgapTF.getText() : null));

      // Layout codes are 1 for Fit One Row, F for As a Form and N otherwise.
      if(row1CB.isSelected()) {
	 writeProperty("gen.layout", "1");
      }
      else if(formCB.isSelected()) {
	 writeProperty("gen.layout", "F");
      }
      else {
	 writeProperty("gen.layout", "N");
      }

      return true;
   }

   /**
    * Read properties from the elements and populate the dialog.
    * @param ignoreReportProperty if true, don't read from element,
    * otherwise read from element if possible.
    */
   private void populateProperties(boolean ignoreReportProperty) {
      Boolean bool;

      bool = readBooleanProperty("gen.textbox", ignoreReportProperty);
      // A missing setting (null) unchecks the box.
      textboxCB.setSelected(bool != null && bool.booleanValue());

      bool = readBooleanProperty("gen.removeAll", ignoreReportProperty);
      sectionRemoveCB.setSelected(bool != null && bool.booleanValue());

      bool = readBooleanProperty("gen.notGen", ignoreReportProperty);
      sectionNotGenCB.setSelected(bool != null && bool.booleanValue());
      
      // Repeats the listener's rule because setSelected does not fire ActionListeners, so a stored
      // notGen of true would otherwise leave removal enabled.
      if (sectionNotGenCB.isSelected()) {
         sectionRemoveCB.setSelected(false);
         sectionRemoveCB.setEnabled(false);
      }
      else {
         sectionRemoveCB.setEnabled(true);
      }

      bool = readBooleanProperty("field.name", ignoreReportProperty);
      fieldNameCB.setSelected(bool != null && bool.booleanValue());

      bool = readBooleanProperty("suppress.blank", ignoreReportProperty);
      suppressBlankCB.setSelected(bool != null && bool.booleanValue());

      String str = null;

      // With nothing stored the layout is 1; any value other than 1 or F, such as N, selects Fit
      // Multiple Rows.
      str = readStringProperty("gen.layout", ignoreReportProperty, "1");

      if(str.equals("1")){
	 row1CB.setSelected(true);
      }
      else if(str.equals("F")){
	 formCB.setSelected(true);
      }
      else{
	 rowNCB.setSelected(true);
      }

      // Gaps default to 2 vertically and 4 horizontally.
      str = readStringProperty("gen.vgap", ignoreReportProperty, "2");
      vgapTF.setText(str);
      str = readStringProperty("gen.hgap", ignoreReportProperty, "4");
      hgapTF.setText(str);
   }

   private Boolean readBooleanProperty(String propName,
						  boolean ignoreReportProperty)
   {
      if(ignoreReportProperty) {
	 return null;
      }

      // The element's own value wins, then DesignEnv under section. plus the name; an element
      // value gives true only for true in any letter case, so yes gives false.
      String str = elem == null ? null: elem.getProperty(propName);

      if(str != null) {
	 return  new Boolean(str);
      }
      else {
	 return DesignEnv.getBoolean("section." + propName);
      }
   }

   private String readStringProperty(String propName,
				     boolean ignoreReportProperty,
				     String deflt)
   {
      if(ignoreReportProperty) {
	 return deflt;
      }

      // Same lookup order as readBooleanProperty, with deflt handed to DesignEnv as the last
      // fallback.
      String str = elem == null ? null: elem.getProperty(propName);

      if(str != null) {
	 return str;
      }
      else {
	 return DesignEnv.getProperty("section." + propName, deflt);
      }
   }

   /**
    * Writes go where reads come from: the element when one is set, otherwise DesignEnv, so
    * gen.layout is then saved as section.gen.layout.
    */
   private void writeProperty(String key, String value) {
      if(elem == null) {
	 DesignEnv.setProperty("section." + key, value);
      }
      else {
	 elem.setProperty(key, value);
      }
   }

   JCheckBox textboxCB = new JCheckBox(Catalog.getString("Use TextBox for fields"));
   JCheckBox sectionRemoveCB = new JCheckBox(Catalog.getString("Remove all existing fields"));
   JCheckBox sectionNotGenCB = new JCheckBox(Catalog.getString("Don't generate fields"));

   JRadioButton row1CB = new JRadioButton(Catalog.getString("Fit One Row"));
   JRadioButton rowNCB = new JRadioButton(Catalog.getString("Fit Multiple Rows"));
   JRadioButton formCB = new JRadioButton(Catalog.getString("As a Form"));
   NumField vgapTF = new NumField(2, true);
   NumField hgapTF = new NumField(2, true);
   private JCheckBox fieldNameCB =
      new JCheckBox(Catalog.getString("Show Field Names"));
   private JCheckBox suppressBlankCB =
      new JCheckBox(Catalog.getString("Suppress Blank Band"), true);
   /**
    * Null until setContext receives a context whose element is a SectionXElement.
    */
   SectionXElement elem;
}
