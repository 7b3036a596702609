/*
 * Pairs a pixel coordinate with an Excel position. Equality and hashing use only the pixel value,
 * so two instances with equal pixels but different Excel values are equal.
 */
package fendato.report.io.excel;

import fendato.report.ReportLog;

public class CoordInfo implements Cloneable {
   public CoordInfo(int pixel) {
      setInPixel(pixel);
   }

   public void setInExcel(int excel) {
      cInExcel = excel;
   }

   public void setInPixel(int pixel) {
      cInPixel = pixel;
   }

   public int getInExcel() {
      return cInExcel;
   }

   public int getInPixel() {
      return cInPixel;
   }

   public String toString() {
      return "Coord [pxl=" + cInPixel + ",exl=" + cInExcel + "]";
   }

   public boolean equals(Object obj) {
      return cInPixel == ((CoordInfo) obj).cInPixel;
   }
    
   public int hashCode() {
      return cInPixel;
   }

   /**
    * Copies both ints. If cloning fails, the error is logged and null is returned.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }
    
   private int cInPixel;
   private int cInExcel;
}
