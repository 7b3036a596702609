package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.PseudoAttr;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * PseudoPane is a blank filter pane, which does nothing. Use it
 * as default pane when an element's pane is not specified.
 */
public class PseudoPane extends FilterPane {
    /**
     * Shared single instance. Every element without its own pane uses this one object.
     */
    private static PseudoPane pseudo = new PseudoPane();

    public static PseudoPane getPseudoPane() {
        return pseudo;
    }

    /**
     * Identify the pseudo object.
     */
    protected PseudoPane() {
        super();
        attr = PseudoAttr.getPseudoAttr();

        setLayout(new BorderLayout());
        add(new JLabel("Blank Pane"), BorderLayout.CENTER);
    }

    /**
     * Invoked to update attribute.
     */
    protected boolean update(boolean check) {
        return true;
    }

    /**
     * Invoked to populate the user interface for filter editing.
     */
    public void populate() {
    }

    /**
     * Store the column info.
     */
    public void validate(ColumnInfo cols) {
        // Because the instance is shared, the last caller's columns and context are the ones kept.
        this.columns = cols;
    }

    /**
     * Specify the context.
     */
    public void setContext(DesignFilterContext context) {
        this.context = context;
    }

    /**
     * Clone this object, the shared instance is returned.
     */
    public Object clone() {
        // Returning the shared instance keeps it a singleton after cloning.
        return pseudo;
    }
}
