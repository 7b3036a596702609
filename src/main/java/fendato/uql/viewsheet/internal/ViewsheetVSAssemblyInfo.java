package fendato.uql.viewsheet.internal;

import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.Viewsheet;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * ViewsheetVSAssemblyInfo is the info of a viewsheet as an assembly: the
 * viewsheet it describes and, once set, the viewsheet it is embedded in.
 */
public class ViewsheetVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Create the info of a viewsheet.
    */
   public ViewsheetVSAssemblyInfo(Viewsheet sheet) {
      super();
      this.sheet = sheet;
   }

   /**
    * Get the grid bounds of the assemblies of the viewsheet: the smallest
    * rectangle of cells holding all of them (empty at 0, 0 when none).
    */
   public Rectangle getAssemblyBounds() {
      Rectangle bounds = null;
      Assembly[] assemblies = sheet.getAssemblies();

      for(int i = 0; i < assemblies.length; i++) {
         Point pos = assemblies[i].getPosition();
         Dimension size = assemblies[i].getSize();

         if(pos == null || size == null) {
            continue;
         }

         Rectangle rect = new Rectangle(pos, size);
         bounds = bounds == null ? rect : bounds.union(rect);
      }

      return bounds == null ? new Rectangle() : bounds;
   }

   private transient Viewsheet sheet;
}
