/*
 * Fills the tree with one entry per query parameter of the report being edited. Each entry gets a
 * "parameter/variable::" prefix and the configured query icon when one exists.
 */
package fendato.report.design.binding;

import fendato.report.ReportSheet;
import fendato.report.internal.BaseElement;
import fendato.report.internal.FilterContext;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.Config;

import java.awt.Image;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * This visual object is used to display tree structure of parameters.
 */
class ParameterPane extends TreePane {
    public ParameterPane() {
        super();
        layoutPane();
    }

    protected void initTree() {
        // The selection listener is detached while entries are added and reattached afterwards.
        // This also happens after a RemoteException, which is reported in an error dialog instead
        // of being thrown.
        qtree.removeItemListener(selListener);

        try {
            // The context must be a FilterContext whose report element is a BaseElement; other
            // types throw ClassCastException.
            ReportSheet report = ((BaseElement) ((FilterContext) context).
                                  getReportElement()).getReport();
            UserVariable[] vars = ((FilterContext) context).
                                  getDesignSession().getQueryParameters(report,
                                                                        false);
            Image img = Config.getQueryIcon();

            if(vars != null) {
                for(int i = 0; i < vars.length; i++) {
                    String name = "parameter/variable::" + vars[i].getName();
                    qtree.add(name);

                    if(img != null) {
                        qtree.setIcon(name, new ImageIcon(img));
                    }
                }
            }
        }
        catch(RemoteException ex) {
            JOptionPane.showMessageDialog(null, ex.toString(), null,
                                          JOptionPane.ERROR_MESSAGE);
        }
        qtree.addItemListener(selListener);
    }
}
