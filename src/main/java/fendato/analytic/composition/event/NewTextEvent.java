package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;

/**
 * NewTextEvent that is sent after a new text is to be created.
 */
public class NewTextEvent extends ViewsheetEvent {
   /**
    * Default constructor.
    */
   public NewTextEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public NewTextEvent(String string, Point point) {
      this();
      put("data", string);
      put("x", point.x + "");
      put("y", point.y + "");
   }

   /**
    * Get the display name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Text");
   }

   /**
    * Check if the event is undoable.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * No assemblies are affected by this event.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      // Without a viewsheet, the event does nothing.
      if(vs == null) {
         return;
      }

      String data = (String) get("data");
      // x, y and span must all be numeric strings. The constructor never sets span, so it has to
      // be put separately or parseInt throws NumberFormatException.
      int x = Integer.parseInt((String) get("x"));
      int y = Integer.parseInt((String) get("y"));
      int w = Integer.parseInt((String) get("span"));
      // 111 is the text assembly type
      String name = AssetUtil.getNextName(vs, 111);
      TextVSAssembly textVS = new TextVSAssembly(vs, name);

      // The same string is set as both the value and the text value.
      textVS.setValue(data);
      textVS.setTextValue(data);
      textVS.setPosition(new Point(x, y));
      // The width comes from span; the height is always 1.
      textVS.setSize(new Dimension(w, 1));
      textVS.initDefaultFormat();
      vs.addAssembly(textVS);
      // After the assembly is added, register the delete object, then refresh the new assembly,
      // and finally lay out the viewsheet.
      VSEventUtil.addDeleteVSObject(rvs, this, textVS, getLinkURI(), command);
      VSEventUtil.refreshVSAssembly(rvs, name, command);
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
   }
}
