package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.ImageVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * ImageVSAssembly is an image of a viewsheet.
 */
public class ImageVSAssembly extends OutputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public ImageVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public ImageVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new ImageVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 112;
   }

   /**
    * Check if the image lies behind the other assemblies.
    */
   public boolean isAsBackground() {
      return ((ImageVSAssemblyInfo) getInfo()).isAsBackground();
   }
}
