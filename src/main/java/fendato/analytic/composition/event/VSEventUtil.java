package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.sree.portal.PortalThemesManager;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.VariableTable;
import fendato.uql.erm.DataRef;
import fendato.util.ItemMap;
import fendato.util.Tool;

import java.awt.Point;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Utilities of the viewsheet events.
 */
public class VSEventUtil {
   /**
    * Drop from a command the sub commands that a later equal sub command
    * (the same command for the same assembly) makes useless, so that only
    * the last stands.
    * @param command the command.
    */
   public static void shrinkCommand(AssetCommand command) {
      for(int i = command.getCommandCount() - 1; i > 0; i--) {
         AssetCommand cmd = command.getCommand(i);

         for(int j = i - 1; j >= 0; j--) {
            if(cmd.equals(command.getCommand(j))) {
               command.removeCommand(j);
               i--;
            }
         }
      }
   }

   /**
    * Get the color scheme of the portal, the theme viewsheets are exported
    * and shown in.
    */
   public static String getColorScheme() {
      return PortalThemesManager.getManager().getColorScheme();
   }

   /**
    * Decode the parameters the client sends with a viewsheet refresh: each
    * item is a parameter name and its value written by
    * <tt>Tool.encodeParameter</tt>.
    * @param map the parameters.
    * @return the variable table of the parameter values.
    */
   public static VariableTable decodeParameters(ItemMap map) {
      VariableTable vars = new VariableTable();
      Iterator keys = map.keySet().iterator();

      while(keys.hasNext()) {
         Object key = keys.next();
         Object val = map.get(key);
         vars.put(key.toString(), val instanceof String ?
            Tool.decodeParameter((String) val) : val);
      }

      return vars;
   }

   /**
    * Orders data refs by attribute name, ignoring case.
    */
   public static class DataRefComparator implements Comparator {
      /**
       * Compare two data refs.
       */
      public int compare(Object o1, Object o2) {
         return ((DataRef) o1).getAttribute().compareToIgnoreCase(
            ((DataRef) o2).getAttribute());
      }
   }

   /**
    * Orders the assemblies of a worksheet as they stand in its grid: by row,
    * then by column, then by name.
    */
   public static class WSAssemblyComparator implements Comparator {
      /**
       * Create a comparator.
       * @param ws the worksheet the assemblies belong to.
       */
      public WSAssemblyComparator(Worksheet ws) {
         this.ws = ws;
      }

      /**
       * Compare two assemblies.
       */
      public int compare(Object o1, Object o2) {
         Assembly a1 = (Assembly) o1;
         Assembly a2 = (Assembly) o2;
         Point p1 = a1.getPosition() == null ? new Point() : a1.getPosition();
         Point p2 = a2.getPosition() == null ? new Point() : a2.getPosition();

         if(p1.y != p2.y) {
            return p1.y < p2.y ? -1 : 1;
         }

         if(p1.x != p2.x) {
            return p1.x < p2.x ? -1 : 1;
         }

         return a1.getName().compareTo(a2.getName());
      }

      private Worksheet ws;
   }
}
