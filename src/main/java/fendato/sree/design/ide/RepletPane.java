/*
 * Builds the wizard panel for editing a replet's name, alias, class or template, its template,
 * prototype and visible flags, and its output layout. It also converts between these widgets and
 * the registry's encodings. setReplet loads values from a RepletRegistry, and the get methods read
 * them back: type bit 0x10 marks a template, 0x100 a prototype and 1 a plain class, and template
 * paths carry a leading "/". In tree mode, populateClasses fills the class combo from the
 * project's replet classes or from .srt files under the project root, and fills it again whenever
 * a template checkbox changes. Edits to the name or class widgets call notifyParent, so the
 * enclosing RepletRegistrationWizard can refresh its enabled state.
 */
package fendato.sree.design.ide;

import fendato.report.design.ide.SRProject;
import fendato.sree.RepletRegistry;
import fendato.util.Catalog;
import fendato.util.internal.JTextField2;
import fendato.widget.TreeCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * RepletPane, the replet pane used in the replet wizard.
 * When useTree is true, a tree combo is used to display replet classes
 * or templates. When useTree is false, a text field is used.
 */
public class RepletPane extends JPanel
{
	public RepletPane(SRProject2 project, boolean useTree) {
		this.project = project;
		this.useTree = useTree;
		
		setLayout(new BorderLayout());
		
		// build panel
		add(editPanel = new JPanel(), BorderLayout.CENTER);
		EmptyBorder border = new EmptyBorder(10, 10, 10, 10);
		setBorder(border);
		editPanel.setBorder(border);
		editPanel.setLayout(new GridBagLayout());
		editPanel.add(new JLabel(Catalog.getString("Name") + ":"), new GridBagConstraints(
			0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		editPanel.add(nameTF = new JTextField2(20), new GridBagConstraints(
			1, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
		// Field initializers run before this constructor body, so the listener fields are already
		// non-null when attached here.
		nameTF.getDocument().addDocumentListener(docListener);
		
		editPanel.add(new JLabel(Catalog.getString("Alias") + ":"), new GridBagConstraints(
			0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		editPanel.add(aliasTF = new JTextField2(15), new GridBagConstraints(
			1, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
		
		editPanel.add(classLabel = new JLabel(
			Catalog.getString("Class") + ":", JLabel.RIGHT), new GridBagConstraints(
			0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		
		classTC = new TreeCombo(20);
		classTC.addActionListener(classActionListener);
		classTC.addItemListener(classItemListener);
		classTC.addTextListener(classTextListener);
		
		classTF = new JTextField2(20);
		classTF.getDocument().addDocumentListener(docListener);
		
		// Both class widgets are built but only one is shown; setReplet still writes classTF in
		// class-dialog mode and classTC otherwise.
		JComponent comp = useTree ? classTC : classTF;
		
		editPanel.add(comp, new GridBagConstraints(
			1, 2, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));

		templateCB = new JCheckBox(Catalog.getString("Template"));
		templateCB.addItemListener(templateListener);
		prototypeCB = new JCheckBox(Catalog.getString("Prototype"));
		prototypeCB.addItemListener(templateListener);
		visibleCB = new JCheckBox(Catalog.getString("Visible"));
		
		editPanel.add(optionPanel = new JPanel(), new GridBagConstraints(
			1, 3, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		editPanel.add(new JLabel(Catalog.getString("Layout") + ":"), new GridBagConstraints(
			0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		editPanel.add(layoutPanel = new JPanel(), new GridBagConstraints(
			1, 4, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		optionPanel.add(templateCB);
		optionPanel.add(prototypeCB);
		optionPanel.add(visibleCB);
		
		layoutGroup = new ButtonGroup();
		layoutPanel.add(defaultRB = new JRadioButton(Catalog.getString("Default")));
		layoutGroup.add(defaultRB);
		layoutPanel.add(autoRB = new JRadioButton(Catalog.getString("Auto")));
		layoutGroup.add(autoRB);
		layoutPanel.add(cssRB = new JRadioButton(Catalog.getString("CSS-P")));
		layoutGroup.add(cssRB);
		layoutPanel.add(tableRB = new JRadioButton(Catalog.getString("Table")));
		layoutGroup.add(tableRB);
		
		// Runs last because it needs classLabel, both checkboxes and classTC built above.
		populateClasses();
	}

	/**
	 * Set the replet name, type, class name and class registry.
	 */
	public void setReplet(String repname, int type, boolean classDialog, RepletRegistry registry) {
		// Changing these checkbox states fires templateListener, which refills the combo before
		// classTC.setSelected below picks an entry from it; type 0x110 checks both boxes and
		// labels the field "Template:".
		templateCB.setSelected((type & 0x10) > 0);
		prototypeCB.setSelected((type & 0x100) > 0);
		
		boolean isTemp = templateCB.isSelected() || prototypeCB.isSelected();
		String txt = Catalog.getString(isTemp ? "Template" : "Class") + ":";
		classLabel.setText(txt);
		
		if(classDialog) {
			classTF.setText(repname);
			classTF.setEnabled(false);
			// Bit 1 marks a plain class replet; when it is set, the template and prototype options
			// are locked.
			templateCB.setEnabled((type & 1) == 0);
			prototypeCB.setEnabled((type & 1) == 0);
			visibleCB.setSelected(true);
			defaultRB.setSelected(true);
		}
		else {
			nameTF.setText(repname);
			String clazz = !templateCB.isSelected() && !prototypeCB.isSelected() ?
				registry.getRepletClass(repname) : registry.getTemplate(repname).substring(1);
			classTC.setSelected(clazz, true);
			templateCB.setEnabled(true);
			prototypeCB.setEnabled(true);
			visibleCB.setSelected(registry.isVisible(repname));
			String layout = registry.getLayout(repname);
			
			// Unknown layout strings fall through to Auto; getRepletLayout maps the radio buttons
			// back to these same strings.
			if(layout == null || layout.equals("") || layout.equals("default")) {
				defaultRB.setSelected(true);
			}
			else if(layout.equals("css-p")) {
				cssRB.setSelected(true);
			}
			else if(layout.equals("table")) {
				tableRB.setSelected(true);
			}
			else {
				autoRB.setSelected(true);
			}
		}
	}

	/**
	 * Get the replet name.
	 * @return the replet name.
	 */
	public String getRepletName() {
		return nameTF.getText();
	}

	/**
	 * Get the replet type.
	 * @return the replet type.
	 */
	public int getRepletType() {
		// Yields 1 when neither box is checked; otherwise the flags are ORed, so template alone
		// gives 0x10 and both give 0x110.
		int type = 0;

		if(!templateCB.isSelected() && !prototypeCB.isSelected()) {
			type = 1;
		}
		else {
			if(templateCB.isSelected()) {
				type |= 0x10;
			}

			if(prototypeCB.isSelected()) {
				type |= 0x100;
			}
		}

		return type;
	}

	/**
	 * Get the replet class name.
	 * @return the replet class name.
	 */
	public String getRepletClass() {
		if(useTree) {
			boolean temp = templateCB.isSelected() || prototypeCB.isSelected();
			// Mirrors setReplet by putting the "/" back on template paths, so a selected
			// "reports/a.srt" returns "/reports/a.srt".
			String str = temp ? "/" : "";
			str += classTC.getSelectedPath();

			return str;
		}
		else {
			return classTF.getText();
		}
	}

	/**
	 * Get the replet alias.
	 * @return the replet alias.
	 */
	public String getRepletAlias() {
		return aliasTF.getText();
	}
	
	/**
	 * Get the replet layout.
	 * @return the replet layout.
	 */
	public String getRepletLayout() {
		if(autoRB.isSelected()) {
			return "auto";
		}
		else if(cssRB.isSelected()) {
			return "css-p";
		}
		else if(tableRB.isSelected()) {
			return "table";
		}
		
		// Also the result when no layout button is selected.
		return "default";
	}

	/**
	 * Check if the replet is visible to end users.
	 * @return <tt>true</tt> if visible, <tt>false</tt> otherwise.
	 */
	public boolean isRepletVisible() {
		return visibleCB.isSelected();
	}

	/**
	 * Check if the replet registration information is valid.
	 */
	public boolean isValid() {
		// Swing's JComponent constructor calls isValid before the fields exist.
		if(nameTF == null) {
			return true;
		}

		// Requires both a non-empty name and a non-empty class; notifyParent lets the wizard query
		// this again after each edit.
		return nameTF.getText() != null && !nameTF.getText().equals("") &&
			getRepletClass() != null && !getRepletClass().equals("");
	}

	private void notifyParent() {
		Component parent = getParent();

		// Stops at the nearest RepletRegistrationWizard ancestor; if none is in the parent chain,
		// the edit goes unreported.
		while(parent != null) {
			if(parent instanceof RepletRegistrationWizard) {
				((RepletRegistrationWizard) parent).updateEnabledState();
				break;
			}

			parent = parent.getParent();
		}
	}

	private ItemListener templateListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			populateClasses();
		}
	};

	private void populateClasses() {
		boolean isTemp = templateCB.isSelected() || prototypeCB.isSelected();
		String txt = Catalog.getString(isTemp ? "Template" : "Class") + ":";
		classLabel.setText(txt);

		if(useTree) {
			// The combo is cleared first, so if the project root is not a directory, the early
			// return below leaves it empty.
			classTC.removeAll();
			classTC.setSeparator('/');
			String[] classes = null;

			if(isTemp) {
				File file = new File(((SRProject) project).getProjectRoot());

				if(!file.isDirectory()) {
					return;
				}

				Vector v = new Vector();
				enumTemplates(null, file, v);
				classes = new String[v.size()];
				v.copyInto(classes);
			}
			else {
				classes = project.getReplets();
			}

			for(int i = 0; i < classes.length; i++) {
				// Class entries lose their first character and any ".class" suffix, so
				// "/com/a/Sales.class" becomes "com/a/Sales"; template paths keep every character.
				int prefix = isTemp ? 0 : 1;
				int idx = classes[i].lastIndexOf(".class");
				int end = idx < 0 ? classes[i].length() : idx;
				String clname = classes[i].substring(prefix, end);

				// The built-in base class is left out of the choices.
				if(clname.equals("fendato/sree/TemplateReplet")) {
					continue;
				}

				classTC.add(clname);
			}
		}
	}

	private TextListener classTextListener = new TextListener() {
		public void textValueChanged(TextEvent evt) {
			notifyParent();
		}
	};

	private ItemListener classItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent evt) {
			notifyParent();
		}
	};

	private ActionListener classActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			notifyParent();
		}
	};

	private DocumentListener docListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			notifyParent();
		}
		public void removeUpdate(DocumentEvent e) {
			notifyParent();
		}
		public void changedUpdate(DocumentEvent e) {
			notifyParent();
		}
	};

	/**
	 * Walks the directory tree depth-first and keeps base fixed at the root's absolute path, so
	 * every entry is relative to the root; with root "/p", the file "/p/a/b.srt" is added as
	 * "a/b.srt".
	 */
	private void enumTemplates(String base, File file, Vector arr) {
		if(base == null) {
			base = file.getAbsolutePath();
		}

		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Directories are accepted so the loop below can recurse into them; only .srt
				// files are added as entries.
				if(file.isDirectory()) {
					return true;
				}

				if(file.getName().endsWith(".srt")) {
					return true;
				}

				return false;
			}
		});

		for(int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()) {
				enumTemplates(base, files[i], arr);
			}
			else {
				String name = files[i].getAbsolutePath().substring(base.length() + 1);
				// Backslash separators are converted so the paths match the "/" separator set on
				// the combo.
				name = name.replace('\\','/');
				arr.addElement(name);
			}
		}
	}

	private SRProject2 project;
	private boolean useTree;

	ButtonGroup layoutGroup;
	JTextField nameTF, aliasTF, classTF;
	TreeCombo classTC;
	JLabel classLabel;
	JCheckBox templateCB;
	JCheckBox prototypeCB;
	JCheckBox visibleCB;
	JRadioButton defaultRB;
	JRadioButton autoRB;
	JRadioButton cssRB;
	JRadioButton tableRB;
	JPanel editPanel;
	JPanel layoutPanel;
	JPanel optionPanel;
}
