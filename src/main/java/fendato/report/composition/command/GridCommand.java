package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.WSContext;
import fendato.uql.asset.internal.AssemblyInfo;

import java.util.Iterator;

/**
 * This class represents the commands for the data grid. It extends the
 * superclass to override the ID access methods.
 */
public abstract class GridCommand extends AssetCommand {
   /**
    * Get command Id.
    */
   public String getID() {
      // The ID lives in the property map under __ID__, so it shares storage with the other
      // entries.
      return (String) get("__ID__");
   }

   /**
    * Set command Id.
    */
   public void setID(String id) {
      put("__ID__", id);
   }

   /**
	 * Get the string representation, with the assembly name appended
	 * if the command holds an assembly info.
	 */
	public String toString() {
	   AssemblyInfo info = getAssemblyInfo(this);
		String name = super.toString();
		return (info == null) ? name : name + '(' + info.getAbsoluteName() + ')';
   }

   /**
	 * Compare with the specified command for equality.
	 */ 
	public boolean equals(Object obj) {
      if(!super.equals0(obj)) {
		   return false;
      }

      GridCommand cmd = (GridCommand) obj;
		AssemblyInfo info = getAssemblyInfo(this);
      AssemblyInfo info2 = getAssemblyInfo(cmd);
      // Two commands without assembly info are never equal, even when equals0 matches.
      return (info != null && info2 != null &&
         info.getAbsoluteName().equals(info2.getAbsoluteName()));
   }

	private AssemblyInfo getAssemblyInfo(GridCommand cmd) {
		// Returns the first AssemblyInfo value found in the property map, or null. If there are
		// several, the map's iteration order decides.
		Iterator vals = cmd.map.values().iterator();

		while(vals.hasNext()) {
			Object obj = vals.next();

			if(obj instanceof AssemblyInfo) {
			   return (AssemblyInfo) obj;
         }
		}

      return null;
	}

   /**
	 * Does nothing.
    */
   public void execute(WSContext context) {
   }
}
