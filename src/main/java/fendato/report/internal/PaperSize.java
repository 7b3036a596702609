package fendato.report.internal;

import fendato.report.Size;
import fendato.report.StyleConstants;

/**
 * Named paper sizes in inches, and page orientations by name.
 */
public class PaperSize {
   /**
    * Get the size of a paper by name (Letter, Legal, A4 ...), or of a size
    * written as WIDTHxHEIGHT in inches.
    * @return the size, null for an unknown name.
    */
   public static Size getSize(String name) {
      for(int i = 0; i < NAMES.length; i++) {
         if(NAMES[i].equalsIgnoreCase(name)) {
            return new Size(SIZES[i][0], SIZES[i][1]);
         }
      }

      int x = name.toLowerCase().indexOf('x');

      if(x > 0) {
         try {
            return new Size(Double.parseDouble(name.substring(0, x).trim()),
                            Double.parseDouble(name.substring(x + 1).trim()));
         }
         catch(NumberFormatException ex) {
            return null;
         }
      }

      return null;
   }

   /**
    * Get the name of a paper size, or WIDTHxHEIGHT for a size without a
    * name. A landscape size has the name of its portrait paper.
    */
   public static String getName(Size size) {
      for(int i = 0; i < NAMES.length; i++) {
         if(near(size.width, SIZES[i][0]) && near(size.height, SIZES[i][1]) ||
            near(size.width, SIZES[i][1]) && near(size.height, SIZES[i][0]))
         {
            return NAMES[i];
         }
      }

      return size.width + "x" + size.height;
   }

   /**
    * Get an orientation by name: StyleConstants.LANDSCAPE for "Landscape",
    * else PORTRAIT.
    */
   public static int getOrientation(String name) {
      return "Landscape".equalsIgnoreCase(name) ? StyleConstants.LANDSCAPE :
         StyleConstants.PORTRAIT;
   }

   private static boolean near(double a, double b) {
      return Math.abs(a - b) < 0.01;
   }

   private static final String[] NAMES = {"Letter", "Legal", "Executive",
      "Tabloid", "A3", "A4", "A5", "B4", "B5"};
   private static final double[][] SIZES = {{8.5, 11}, {8.5, 14}, {7.25, 10.5},
      {11, 17}, {11.69, 16.54}, {8.27, 11.69}, {5.83, 8.27}, {9.84, 13.9},
      {6.93, 9.84}};
}
