/*
 * Shows the option editor that matches the type of the attribute's SummaryInfo, picking one of
 * four SummaryInfoPane cards held in a CardLayout. populate and validate first switch the current
 * card by that type, then hand the info or the columns to that card. update checks and updates
 * only the current card, and setContext passes the context to all four. The panes and their card
 * names are built before the center pane, so each card is added under its type.
 */
package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.AbstractSummaryAttr;
import fendato.report.internal.binding.ChartSummaryInfo;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.internal.binding.NormalSummaryInfo;
import fendato.report.internal.binding.SectionSummaryInfo;
import fendato.report.internal.binding.SummaryInfo;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;

class OptionAttrPane extends FilterPane {
    public OptionAttrPane() {
        super();
        setLayout(new BorderLayout());
        // Must precede getCenterPane, which adds optionpanes under names and would fail on null
        // arrays.
        prepareOptionInfoPanes();
        center = getCenterPane();
        add(center, BorderLayout.CENTER);
    }

    public String getName() {
        return Catalog.getString("Options");
    }

    public void populate() {
        // A null attr leaves the pane untouched.
        AbstractSummaryAttr aattr = (AbstractSummaryAttr) attr;

        if(aattr != null) {
            setCurrentPane(aattr.getSummaryInfo());
            getCurrentPane().setSummaryInfo(aattr.getSummaryInfo());
            getCurrentPane().populate();
            setEnabled();
        }
    }

    protected boolean update(boolean check) {
        // With check set, an invalid card vetoes the update and false is returned without writing
        // anything.
        if(check && !getCurrentPane().isValid()) {
            return false;
        }

        // Relies on current having been set by populate or validate; it stays -1 until then.
        return getCurrentPane().update();
    }

    public void validate(ColumnInfo columns) {
        this.columns = columns;
        AbstractSummaryAttr aattr = (AbstractSummaryAttr) attr;

        if(aattr != null) {
            setCurrentPane(aattr.getSummaryInfo());
            getCurrentPane().validate(columns);
            setEnabled();
        }
    }

    /**
     * Specify the context.
     */
    public void setContext(DesignFilterContext context) {
        this.context = context;
        for(int i=0; i<optionpanes.length; i++) {
            optionpanes[i].setContext(context);
        }
        setEnabled();
    }

    /**
     * Finds the index whose type constant equals info's type. With no match, current keeps its old
     * value and CardLayout shows no other card.
     */
    private void setCurrentPane(SummaryInfo info) {
        for(int i=0; i<names.length; i++) {
            if(info.getType().equals(names[i])) {
                current = i;
                break;
            }
        }

        ((CardLayout) center.getLayout()).show(center, info.getType());
    }

    /**
     * Returns a fresh pane rather than copying this one's attr, columns or context.
     */
    public Object clone() {
        return new OptionAttrPane();
    }

    private SummaryInfoPane getCurrentPane() {
        return optionpanes[current];
    }

    private void setEnabled() {
    }

    private JPanel getCenterPane() {
        JPanel pane = new JPanel();
        pane.setLayout(new CardLayout());

        for(int i=0; i<names.length; i++) {
            pane.add(optionpanes[i], names[i]);
        }

        return pane;
    }

    private void prepareOptionInfoPanes() {
        // Index i of optionpanes pairs with names[i]. The first three wrap an option pane with a
        // new default info object, and the crosstab entry uses its own pane class.
        optionpanes = new SummaryInfoPane[4];
        names       = new String[4];
        optionpanes[0] = new SingleSummaryInfoPane(new TableOptionPane(), new NormalSummaryInfo());
        optionpanes[1] = new SingleSummaryInfoPane(new SectionOptionPane(), new SectionSummaryInfo());
        optionpanes[2] = new SingleSummaryInfoPane(new ChartOptionPane(), new ChartSummaryInfo());
        optionpanes[3] = new CrosstabOptionAttrPane();

        names[0] = NORMAL;
        names[1] = SECTION;
        names[2] = CHART;
        names[3] = CROSSTAB;
    }

    private JPanel center = new JPanel();
    private SummaryInfoPane[] optionpanes;
    private String[] names;
    private int current = -1;
    private static String NORMAL = NormalSummaryInfo.type;
    private static String SECTION = SectionSummaryInfo.type;
    private static String CHART = ChartSummaryInfo.type;
    private static String CROSSTAB = CrosstabSummaryInfo.type;
}
