/*
 * Lets the user pick one of four archive rules with radio buttons and edit its settings on a
 * matching card below them. The buttons share one listener, and each button's action command
 * equals a card name, so a click shows its own editor. AgePane, AtDateTime and VersionPane each
 * build a rule from their widgets, load one back and check their own input. getArchiveRule,
 * setArchiveRule and verify all dispatch on the selected button. The rules array serves at once as
 * button text, action command and card name, so its order and the indices used here must stay in
 * step.
 */
package fendato.sree.store.gui;

import fendato.util.internal.Property2Panel;
import fendato.util.Catalog;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.DisableArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.widget.DateCombo;
import fendato.widget.DateTimeCombo;
import fendato.widget.Spinner;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This is the pane for controlling archive rules
 *
 */
public class ArchiveRulePane extends Property2Panel {

    public ArchiveRulePane(boolean versioned, ArchiveRule rule) {
        // The radio buttons form the first group; the card area is added beneath them further
        // down.
        add(Catalog.getString("Archive Rules"), new Object[][] {
                { disabledRB }, {ageRB}, {dateRB}, {versionRB}});

        // Kept only for init; setArchiveRule later does not update this field.
        this.rule = rule;
        // The version option can only be chosen for versioned storage; setVersioned can change
        // this after construction.
        versionRB.setEnabled(versioned);
        // Making each action command equal to the card name lets ruleRadioListener show the card
        // named by the event, e.g. clicking ageRB shows card rules[1].
        disabledRB.setActionCommand(rules[0]);
        ageRB.setActionCommand(rules[1]);
        dateRB.setActionCommand(rules[2]);
        versionRB.setActionCommand(rules[3]);

        // The group makes the buttons exclusive, so at most one branch of the if-chains in
        // getArchiveRule and verify can match.
        ButtonGroup bg = new ButtonGroup();

        bg.add(disabledRB);
        bg.add(ageRB);
        bg.add(dateRB);
        bg.add(versionRB);

        GridBagConstraints con = new GridBagConstraints();

        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the card area takes a whole row and
        // fills the space left over.
        con.fill = GridBagConstraints.BOTH;
        con.gridwidth = 0;
        con.weighty = 3;
        con.weightx = 3;

        this.add(rulePane, con);

        rulePane.setLayout(rulecards);
        // The disabled choice has no settings, so its card is an empty panel.
        rulePane.add(new JPanel(), rules[0]);
        rulePane.add(agePane = new AgePane(this), rules[1]);
        rulePane.add(atPane = new AtDateTime(this), rules[2]);
        rulePane.add(versionPane = new VersionPane(this), rules[3]);

        // Must run after the three editor panes are assigned above, because init hands the
        // starting rule to one of them.
        init();

        disabledRB.addActionListener(ruleRadioListener);
        ageRB.addActionListener(ruleRadioListener);
        dateRB.addActionListener(ruleRadioListener);
        versionRB.addActionListener(ruleRadioListener);
    }

    /**
     * A null rule and a DisableArchiveRule both select Disabled. A rule of any other type selects
     * no button and leaves CardLayout on its first card, the empty one.
     */
    void init() {
        if(rule == null || rule instanceof DisableArchiveRule) {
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
     * Only enables or disables the button; a version rule that is already selected stays selected.
     */
    public void setVersioned(boolean versioned) {
        versionRB.setEnabled(versioned);
    }

    /**
     * Builds a new rule from the selected editor on each call. The disabled choice yields null,
     * not a DisableArchiveRule.
     */
    public ArchiveRule getArchiveRule() {
        if(ageRB.isSelected()) {
            return agePane.getArchiveRule();
        }
        else if(versionRB.isSelected()) {
            return versionPane.getArchiveRule();
        }
        else if(dateRB.isSelected()) {
            return atPane.getArchiveRule();
        }
        else {
            return null;
        }
    }

    /**
     * Unlike init, any rule not matched here, including null, falls through to Disabled.
     */
    public void setArchiveRule(ArchiveRule rule) {
        if(rule instanceof AgeArchiveRule) {
            ageRB.setSelected(true);
            rulecards.show(rulePane, rules[1]);
            agePane.setArchiveRule((AgeArchiveRule) rule);
        }
        else if(rule instanceof VersionArchiveRule) {
            versionRB.setSelected(true);
            rulecards.show(rulePane, rules[3]);
            versionPane.setArchiveRule((VersionArchiveRule) rule);
        }
        else if(rule instanceof DateArchiveRule) {
            dateRB.setSelected(true);
            rulecards.show(rulePane, rules[2]);
            atPane.setArchiveRule((DateArchiveRule) rule);
        }
        else {
            disabledRB.setSelected(true);
            rulecards.show(rulePane, rules[0]);
        }
    }

    /**
     * Disabled always passes; otherwise only the selected editor is checked, and it may show a
     * message dialog.
     */
    public boolean verify() {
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

    /**
     * Editor for a rule that fires at one fixed date and time.
     */
    static class AtDateTime extends Property2Panel {
        public AtDateTime(ArchiveRulePane owner) {
            this.owner = owner;
            dateCB = new DateTimeCombo(20);
            Object[][] inner = {
                {Catalog.getString("Date/Time") + ":", dateCB},
            };

            add(Catalog.getString("Select Date/Time"), inner);
        }

        public void setDate(Date date) {
            ((DateCombo) dateCB).setDate(date);
        }

        public Date getDate() {
            return ((DateCombo) dateCB).getDate();
        }

        public ArchiveRule getArchiveRule() {
            return new DateArchiveRule(getDate());
        }

        public void setArchiveRule(DateArchiveRule rule) {
            setDate(rule.getDate());
        }

        /**
         * A missing date is the only failure; the message is parented on the owning rule pane.
         */
        public boolean verify() {
            if(getDate() == null) {
                JOptionPane.showMessageDialog(owner,
                    Catalog.getString("Select a date for the archive rule!"));
                return false;
            }

            return true;
        }

        DateTimeCombo dateCB;
        private final ArchiveRulePane owner;
    }

    /**
     * Editor for a rule given as an age in years, months and days. The combo lists begin at "0"
     * and rise by one, so a selected index equals the number shown.
     */
    static class AgePane extends Property2Panel {
        Spinner yearsField;
        JComboBox monthsField;
        JComboBox daysField;

        public AgePane(ArchiveRulePane owner) {
            this.owner = owner;
            yearsField = new Spinner(0, 10);
            monthsField = new JComboBox(monstrs);
            daysField = new JComboBox(domstrs);

            Object[][] inner = {
                    {Catalog.getString("Years") + ":",
                    yearsField,
                    Catalog.getString("Months") + ":",
                    monthsField,
                    Catalog.getString("Days") + ":",
                    daysField}
            };

            add(Catalog.getString("Expire After"), inner);
        }

        public ArchiveRule getArchiveRule() {
            return new AgeArchiveRule(getYears(), getMonths(), getDays());
        }

        /**
         * The months and days are used directly as list indices, so they must lie within 0 to 12
         * and 0 to 31; JComboBox rejects an index outside its list.
         */
        public void setArchiveRule(AgeArchiveRule rule) {
            yearsField.setCurrent(rule.getYears());
            monthsField.setSelectedIndex(rule.getMonths());
            daysField.setSelectedIndex(rule.getDays());
        }

        public int getYears() {
            return yearsField.getCurrent();
        }

        public int getMonths() {
            // Nothing selected gives index -1; max turns that into 0.
            return Math.max(0, monthsField.getSelectedIndex());
        }

        public int getDays() {
            return Math.max(0, daysField.getSelectedIndex());
        }

        public boolean verify() {
            // An all-zero age is rejected; 0 years, 0 months and 3 days passes.
            if(getYears() == 0 && getMonths() == 0 && getDays() == 0) {
                JOptionPane.showMessageDialog(owner,
                    Catalog.getString("Select a duration for the archive rule!"));
                return false;
            }

            return true;
        }

        private final ArchiveRulePane owner;
    }

    /**
     * Editor for a rule that keeps a maximum number of versions.
     */
    static class VersionPane extends Property2Panel{
        public VersionPane(ArchiveRulePane owner) {
            this.owner = owner;
            versionField = new Spinner(1, 50);

            Object[][] inner = {
                    {Catalog.getString("Versions") + ":", versionField}
            };

            add(Catalog.getString("Maximum Versions"), inner);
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

        /**
         * Always passes; no check of the version count is made here.
         */
        public boolean verify() {
            return true;
        }

        Spinner versionField;
        private final ArchiveRulePane owner;
    }

    /**
     * Shows the card named by the clicked button's action command and marks the pane as changed.
     */
    ActionListener ruleRadioListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            rulecards.show(rulePane, e.getActionCommand());
            changed = true;
        }
    };

    /**
     * Index 0 is Disabled, 1 age, 2 date and 3 versions. The localized texts double as card names,
     * so they must stay distinct.
     */
    static final String[] rules = {
        Catalog.getString("Disabled"),
        Catalog.getString("Delete reports older than specified age"),
        Catalog.getString("Delete reports after specified date"),
        Catalog.getString("Delete reports based on the number of versions")
    };

    /**
     * Index i holds "i", which is what lets AgePane read a month count as the selected index.
     */
    final static String [] monstrs = {
        "0", "1", "2", "3" , "4", "5", "6", "7", "8", "9", "10", "11", "12"
    };

    /**
     * Day counts 0 to 31, indexed the same way as monstrs.
     */
    final static String [] domstrs = {
        "0", "1", "2", "3" , "4", "5", "6", "7", "8", "9",
        "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"
    };

    JRadioButton disabledRB = new JRadioButton(rules[0]);
    JRadioButton ageRB = new JRadioButton(rules[1]);
    JRadioButton dateRB = new JRadioButton(rules[2]);
    JRadioButton versionRB = new JRadioButton(rules[3]);

    /**
     * Holds one card per rule, switched by rulecards.
     */
    JPanel rulePane = new JPanel();
    CardLayout rulecards = new CardLayout();
    /**
     * Null until the constructor creates the editor cards.
     */
    AtDateTime atPane = null;
    AgePane agePane = null;
    VersionPane versionPane = null;

    boolean changed = false;
    /**
     * The rule passed to the constructor, used once by init to set the starting choice.
     */
    ArchiveRule rule = null;
}
