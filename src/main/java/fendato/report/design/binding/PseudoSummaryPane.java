package fendato.report.design.binding;

import fendato.util.Catalog;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * PseudoSummaryPane is a blank summary pane, which does nothing. Use it
 * as default pane when an element's pane is not specified.
 */
public class PseudoSummaryPane extends SummaryPane {
    /**
     * Shared single instance, returned by getPseudoSummaryPane().
     */
    private static PseudoSummaryPane pseudo = new PseudoSummaryPane();

    public static PseudoSummaryPane getPseudoSummaryPane() {
        return pseudo;
    }

    /**
     * Identify the pseudo object.
     */
    protected PseudoSummaryPane() {
        super();
        setLayout(new BorderLayout());
        add(new JLabel("Blank Pane"), BorderLayout.CENTER);
    }

    /**
     * Get the display name of this pane.
     */
    public static String name() {
        return Catalog.getString("Blank Summary Pane");
    }

    /**
     * Get the display name of this pane.
     */
    public String getDisplayName() {
        return name();
    }

    /**
     * Invoked to update attribute.
     */
    public boolean update() {
        // Nothing is edited here, so the update always succeeds.
        return true;
    }

    /**
     * Invoked to populate the user interface for filter editing.
     */
    public void populate() {
    }
}
