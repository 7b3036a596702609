package fendato.uql.viewsheet;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.viewsheet.internal.DrillBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

import java.util.Set;

/**
 * DrillBoxVSAssembly is a drill down tree box.
 */
public class DrillBoxVSAssembly extends AbstractVSAssembly 
   implements TitledVSAssembly
{
   /**
    * CONSTRUCTOR
    */
   public DrillBoxVSAssembly() {
      super();
   }

   /**
    * CONSTRUCTOR
    */
   public DrillBoxVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create assembly info instance.
    */
   protected VSAssemblyInfo createInfo() {
      return new DrillBoxVSAssemblyInfo();
   }

   /**
    * Get assembly type of this assembly.
    */
   public int getAssemblyType() {
      // Fixed assembly type code for drill boxes.
      return 121;
   }

   /**
    * Get all the assemblies depended.
    */
   public AssemblyRef[] getDependedWSAssemblies() {
      // A drill box depends on no worksheet assemblies, in either direction.
      return new AssemblyRef[0];
   }

   /**
    * Get the assemblies that depended on this assembly.
    */
   public AssemblyRef[] getDependingWSAssemblies() {
      return new AssemblyRef[0];
   }

   /**
    * Get target assembly name.
    */
   public String getTarget() {
      return getDrillBoxAssemblyInfo().getTarget();
   }

   /**
    * Get the visual title of this assembly.
    */
   public String getTitle() {
      return getDrillBoxAssemblyInfo().getTitle();
   }

   /**
    * Get the title value of this assembly.
    */
   public String getTitleValue() {
      return getDrillBoxAssemblyInfo().getTitleValue();
   }

   /**
    * Set assembly title to specified value.
    */
   public void setTitleValue(String val) {
      getDrillBoxAssemblyInfo().setTitleValue(val);
   }

   /**
    * Get the selection mode of the checkboxes in drill tree.
    */
   public int getSelectionMode() {
      return getDrillBoxAssemblyInfo().getSelectionMode();
   }

   /**
    * Set the selection mode of the checkboxes in drill tree.
    */
   public void setSelectionMode(int mode) {
      getDrillBoxAssemblyInfo().setSelectionMode(mode);
   }

   /**
    * Get the assemblies this assembly depends on when viewing.
    */
   public void getViewDependeds(Set list, boolean recursize) {
      // The inherited dependencies are collected first, and the target-based ones are added after
      // them.
      super.getViewDependeds(list, recursize);

      // if target is cube binding, register condition and selection
      // dependencies on it
      String target = getTarget();

      // With no target, only the inherited dependencies are reported.
      if(target != null) {
         Assembly vs = getViewsheet().getAssembly(target);

	 // A target name that matches no assembly, or a non-cube assembly, adds nothing. Both refs
	 // point at the same target entry and differ only in type.
	 if(vs instanceof CubeVSAssembly) {
	    list.add(new AssemblyRef(2, 
			vs.getAssemblyEntry()));
	    list.add(new AssemblyRef(1, 
			vs.getAssemblyEntry()));
	 }
      }
   }

   /**
    * Get the drill box info of this assemlby.
    */
   public DrillBoxInfo getDrillBoxInfo() {
      return getDrillBoxAssemblyInfo().getDrillBoxInfo();
   }

   /**
    * Get the drill box assembly info of this assemlby.
    */
   protected DrillBoxVSAssemblyInfo getDrillBoxAssemblyInfo() {
      // Safe only because createInfo always builds a DrillBoxVSAssemblyInfo.
      return (DrillBoxVSAssemblyInfo) getInfo();
   }
}
