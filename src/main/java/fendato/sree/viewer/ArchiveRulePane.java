/*
 * Lets the user choose one of four archive deletion rules with radio buttons: disabled, delete by
 * age, delete after a date, or keep a maximum number of versions. Each button's action command
 * equals the name of a card in rulePane, so one shared listener shows the inputs for whichever
 * button was clicked. init and setArchiveRule select a button and fill its card from an existing
 * rule. getArchiveRule and verify dispatch to the inner pane of the selected button, and Disabled
 * gives a null rule. The version option can be turned off at construction or later through
 * setVersioned.
 */
package fendato.sree.viewer;

import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.util.internal.Property2Panel;
import fendato.widget.DateTimeCombo;
import fendato.widget.Spinner;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ArchiveRulePane extends Property2Panel {
	public ArchiveRulePane(boolean versionable, ArchiveRule rule) {
		Catalog catalog = Catalog.getCatalog();

		// The localized labels act as button text, action commands and card names, so index 0 to 3
		// must stay aligned with the buttons and cards below.
		rules = new String[] {
			catalog.getString("Disabled"),
			catalog.getString("common.sree.deleteOlderThanAge"),
			catalog.getString("common.deleteAfterDate"),
			catalog.getString("common.sree.deleteOnVersions")
		};
		disabledRB = new JRadioButton(rules[0]);
		ageRB = new JRadioButton(rules[1]);
		dateRB = new JRadioButton(rules[2]);
		versionRB = new JRadioButton(rules[3]);
		rulePane = new JPanel();
		rulecards = new CardLayout();
		atPane = null;
		agePane = null;
		versionPane = null;
		changed = false;
		this.rule = null;

		// Uses the catalog field, which its initializer sets before this constructor body runs.
		add(this.catalog.getString("Archive Rules"), 
			new Object[][] {
				new Object[] { disabledRB },
				new Object[] { ageRB },
				new Object[] { dateRB },
				new Object[] { versionRB }
			}
		);

		// Stored for init, which selects the button and card that match it.
		this.rule = rule;
		versionRB.setEnabled(versionable);
		disabledRB.setActionCommand(rules[0]);
		ageRB.setActionCommand(rules[1]);
		dateRB.setActionCommand(rules[2]);
		versionRB.setActionCommand(rules[3]);
		ButtonGroup group = new ButtonGroup();
		group.add(disabledRB);
		group.add(ageRB);
		group.add(dateRB);
		group.add(versionRB);

		// rulePane takes the rest of the row and grows with the panel.
		GridBagConstraints bagConstraints = new GridBagConstraints();
		bagConstraints.fill = GridBagConstraints.BOTH;
		bagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		bagConstraints.weighty = 3;
		bagConstraints.weightx = 3;
		add(rulePane, bagConstraints);

		rulePane.setLayout(rulecards);
		// Disabled has an empty card, so choosing it hides every input.
		rulePane.add(new JPanel(), rules[0]);
		rulePane.add(agePane = new AgePane(), rules[1]);
		rulePane.add(atPane = new AtDateTime(), rules[2]);
		rulePane.add(versionPane = new VersionPane(), rules[3]);
		// A null rule selects Disabled. A rule of none of the three known types selects no button
		// and no card, and getArchiveRule then returns null.
		init();

		disabledRB.addActionListener(ruleRadioListener);
		ageRB.addActionListener(ruleRadioListener);
		dateRB.addActionListener(ruleRadioListener);
		versionRB.addActionListener(ruleRadioListener);
	}

	private void init() {
		if(rule == null) {
			disabledRB.setSelected(true);
			rulecards.show(rulePane, rules[0]);
		}
		else if(rule instanceof AgeArchiveRule) {
			ageRB.setSelected(true);
			rulecards.show(rulePane, rules[1]);
			agePane.setArchiveRule((AgeArchiveRule) rule);
		}
		else if(rule instanceof DateArchiveRule) {
			dateRB.setSelected(true);
			rulecards.show(rulePane, rules[2]);
			atPane.setArchiveRule((DateArchiveRule) rule);
		}
		else if(rule instanceof VersionArchiveRule) {
			versionRB.setSelected(true);
			rulecards.show(rulePane, rules[3]);
			versionPane.setArchiveRule((VersionArchiveRule) rule);
		}
	}

	/**
	 * Enable or disable the version rule option.
	 */
	public void setVersioned(boolean versioned) {
		versionRB.setEnabled(versioned);
	}

	/**
	 * Get the archive rule.
	 */
	public ArchiveRule getArchiveRule() {
		// Builds a new rule from the current inputs on each call; with Disabled or no button
		// selected it returns null.
		if(ageRB.isSelected()) {
			return agePane.getArchiveRule();
		}
		else if(versionRB.isSelected()) {
			return versionPane.getArchiveRule();
		}
		else if(dateRB.isSelected()) {
			return atPane.getArchiveRule();
		}

		return null;
	}

	/**
	 * Set the archive rule.
	 */
	public void setArchiveRule(ArchiveRule rule) {
		// Any rule that is not one of the three known types, null included, falls back to
		// Disabled. The card is shown through the button's action command, which is also its card
		// name.
		if(rule instanceof AgeArchiveRule) {
			ageRB.setSelected(true);
			agePane.setArchiveRule((AgeArchiveRule) rule);
			rulecards.show(rulePane, ageRB.getActionCommand());
		}
		else if(rule instanceof VersionArchiveRule) {
			versionRB.setSelected(true);
			versionPane.setArchiveRule((VersionArchiveRule) rule);
			rulecards.show(rulePane, versionRB.getActionCommand());
		}
		else if(rule instanceof DateArchiveRule) {
			dateRB.setSelected(true);
			atPane.setArchiveRule((DateArchiveRule) rule);
			rulecards.show(rulePane, dateRB.getActionCommand());
		}
		else {
			disabledRB.setSelected(true);
			rulecards.show(rulePane, disabledRB.getActionCommand());
		}
	}

	/**
	 * Verify the user has completed the information.
	 * @return <tt>true</tt> if the information is complete, <tt>false</tt>
	 * otherwise.
	 */
	public boolean verify() {
		// Only the selected rule's inputs are checked; Disabled always passes.
		if(ageRB.isSelected()) {
			return agePane.verify();
		}
		else if(versionRB.isSelected()) {
			return versionPane.verify();
		}
		else if(dateRB.isSelected()) {
			return atPane.verify();
		}

		return true;
	}

	// pane for matching exact date/time
	private class AtDateTime extends Property2Panel {
		public AtDateTime() {
			add(catalog.getString("Select Date/Time"),
				new Object[][] {
					new Object[] {
						catalog.getString("Date/Time")+":",
						dateCB
					}
				});
		}

		public void setDate(Date date) {
			dateCB.setDate(date);
		}

		public Date getDate() {
			return dateCB.getDate();
		}

		public ArchiveRule getArchiveRule() {
			// The date is passed as read, so it is null when none was chosen and verify was not
			// called first.
			return new DateArchiveRule(getDate());
		}

		public void setArchiveRule(DateArchiveRule rule) {
			setDate(rule.getDate());
		}

		public boolean verify() {
			// A date is required before this rule can pass.
			if(getDate() == null) {
				GuiTool.showMessageDialog(ArchiveRulePane.this,
					catalog.getString("viewer.archiveRulePane.selectDate"));
				return false;
			}

			return true;
		}

		DateTimeCombo dateCB = new DateTimeCombo(20);
	}

	// pane for deleting archives by age
	private class AgePane extends Property2Panel {
		public AgePane() {
			add(catalog.getString("Expire After"),
				new Object[][] {
					new Object[] {
						catalog.getString("Years")+":",
						yearsField,
						catalog.getString("Months")+":",
						monthsField,
						catalog.getString("Days")+":",
						daysField
					}
				});
		}

		public ArchiveRule getArchiveRule() {
			// Each part comes from its own field, so 1 year, 0 months and 15 days gives an age
			// rule of (1, 0, 15).
			return new AgeArchiveRule(getYears(), getMonths(), getDays());
		}

		public void setArchiveRule(AgeArchiveRule rule) {
			yearsField.setCurrent(rule.getYears());
			// Month and day values are used directly as combo indices, which works because each
			// list starts at "0" and index i holds i.
			monthsField.setSelectedIndex(rule.getMonths());
			daysField.setSelectedIndex(rule.getDays());
		}

		public int getYears() {
			return yearsField.getCurrent();
		}

		public int getMonths() {
			// With nothing selected the index is -1, and max turns that into 0. Index 3 means 3
			// months.
			return Math.max(0, monthsField.getSelectedIndex());
		}

		public int getDays() {
			return Math.max(0, daysField.getSelectedIndex());
		}

		public boolean verify() {
			// An age of zero in every part is rejected, so a rule must cover at least one day,
			// month or year.
			if(getYears() == 0 && getMonths() == 0 && getDays() == 0) {
				GuiTool.showMessageDialog(ArchiveRulePane.this,
					catalog.getString("viewer.archiveRulePane.selectDuration"));
				return false;
			}

			return true;
		}

		Spinner yearsField = new Spinner(0, 10);
		JComboBox monthsField = new JComboBox(monstrs);
		JComboBox daysField = new JComboBox(domstrs);
	}

	// pane for version control
	private class VersionPane extends Property2Panel {
		public VersionPane() {
			add(catalog.getString("Maximum Versions"),
				new Object[][] {
					new Object[] {
						catalog.getString("Versions")+":",
						versionField
					}
				});
		}

		public ArchiveRule getArchiveRule() {
			return new VersionArchiveRule(getVersions());
		}

		public void setArchiveRule(VersionArchiveRule rule) {
			versionField.setCurrent(rule.getVersions());
		}

		public int getVersions() {
			return versionField.getCurrent();
		}

		public boolean verify() {
			// no verification necessary
			return true;
		}

		Spinner versionField = new Spinner(1, 50);
	}

	/**
	 * Shared by all four buttons: it shows the card named by the clicked button's command and sets
	 * changed.
	 */
	ActionListener ruleRadioListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			rulecards.show(rulePane, event.getActionCommand());
			changed = true;
		}
	};

	/**
	 * Month choices 0 to 12, with index equal to value.
	 */
	private static final String[] monstrs = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
	/**
	 * Day choices 0 to 31, with index equal to value.
	 */
	private static final String[] domstrs = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
		"11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
		"21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" };

	private final Catalog catalog = Catalog.getCatalog();
	private final String[] rules;
	private JRadioButton disabledRB;
	private JRadioButton ageRB;
	private JRadioButton dateRB;
	private JRadioButton versionRB;
	private JPanel rulePane;
	private CardLayout rulecards;
	private AtDateTime atPane;
	private AgePane agePane;
	private VersionPane versionPane;
	/**
	 * Set to true by any click on a rule button.
	 */
	private boolean changed;
	private ArchiveRule rule;
}
