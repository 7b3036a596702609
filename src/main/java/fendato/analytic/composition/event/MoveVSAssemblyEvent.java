package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;

/**
 * MoveVSAssemblyEvent that is moving a vs assembly.
 */
public class MoveVSAssemblyEvent extends ViewsheetEvent {
   /**
    * Default constructor.
    */
   public MoveVSAssemblyEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public MoveVSAssemblyEvent(String name, Point point) {
      this();
      put("name", name);
      // Coordinates are stored as strings and parsed again in process.
      put("x", point.x + "");
      put("y", point.y + "");
   }

   /**
    * Get the display name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Move Assembly");
   }

   /**
    * Check if the event is undoable.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      // The name may hold several assembly names separated by '/'. For example, "A/B" moves A and
      // B together.
      return Tool.split((String) get("name"), '/');
   }

   /**
    * Process the event.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      String[] assemblies = getAssemblies();
      Object browserLocation0 = get("x");
      Object browserLocation1 = get("y");
      int x = 0, y = 0;

      // A missing or non-numeric coordinate makes parseInt throw. Processing then stops before any
      // change list is created, so nothing moves.
      try {
         x = Integer.parseInt((String) browserLocation0);
         y = Integer.parseInt((String) browserLocation1);
      }
      catch(NumberFormatException ex) {
         // ignore, invalid location
         return;
      }

      // Passing false to createList differs from HomeEvent, which passes true.
      ChangedAssemblyList clist = createList(false, this, command, rvs, getLinkURI());
      VSEventUtil.moveVSAssembly(rvs, assemblies, x, y, command);
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(),
         command, assemblies, clist);
   }
}
