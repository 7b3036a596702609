package fendato.analytic.composition.event;

import fendato.analytic.adhoc.info.ImageTreeModel;
import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetImageTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This event is fired to get the image tree model.
 */
public class GetImageTreeModelEvent extends ViewsheetEvent {
    /**
     * Constructor. Create an empty event.
     */
    public GetImageTreeModelEvent() {
    }

    /**
     * Get the name of this event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Get Image Tree Model");
    }

    /**
     * Check if this event is undoable or not. The is reversible flag
     * determines if it is reversible.
     * @return <code>true</code> if undoable, <code>false</code> otherwise.
     */
    public boolean isUndoable() {
        return false;
    }

    /**
     * Get the deviated assemblies of this event. A deviated assembly
     * is the assembly that this event itself does not directly reference,
     * but will indirectly affect because of relations between the assemblies.
     * @return the deviated assembly names, <code>null</code> for not checking.
     */
    public String[] getAssemblies() { return new String[0]; }

    /**
     * Process the event. This is called by the replay method and the
     * exec method. It should fire processing events to the command
     * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
     * VisibleAssetCommand to make changes.
     * @param cmdbox the command box used to contain processing events.
     */
    public void process(RuntimeViewsheet rvs, AssetCommand cmdbox) throws Exception {
        Viewsheet vs = rvs.getViewsheet();

        if(vs == null) {
            return;
        }

        StringWriter st = new StringWriter();
        PrintWriter o = new PrintWriter(st);
        o.write("<xml>");
        new ImageTreeModel().writeXML(o);

        String[] uploadedImageNames = vs.getUploadedImageNames();

        if(uploadedImageNames.length > 0) {
            o.print("<uploaded label='"+ Catalog.getCatalog().getString("uploaded") +"' data=''>");

            for(int i = 0; i < uploadedImageNames.length; i++) {
                o.print("<image label='" + escapeAttr(uploadedImageNames[i]) +
                        "' data='" + escapeAttr(uploadedImageNames[i]) + "'/>");
            }

            o.print("</uploaded>");
        }

        o.write("</xml>");
        o.flush();

        String xml = st.toString();
        cmdbox.addCommand(new GetImageTreeModelCommand(xml));
    }

    /**
     * Escape a value for use in a quoted XML attribute.
     */
    private static String escapeAttr(String value) {
        if(value == null) {
            return null;
        }

        return value.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
