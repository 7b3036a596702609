/*
 * Holds a string id and four integer bounds, a start and an end X and Y, that place a table in the
 * Excel output. Each value has a plain getter and setter. The id starts as an empty string and the
 * bounds as zero, and the constructor sets only the id, so callers must set the bounds separately.
 */
package fendato.report.io.excel;

/**
 * TablePosInfo contains the id and the excel position range of a table.
 *
 */
public class TablePosInfo {
   public TablePosInfo(String id) {
      setID(id);
   }

   public String getID() {
      return id;
   }

   public void setID(String id) {
      this.id = id;
   }

   public int getStartXInExcel() {
      return startXInExcel;
   }

   public void setStartXInExcel(int startXInExcel) {
      this.startXInExcel = startXInExcel;
   }

   public int getStartYInExcel() {
      return startYInExcel;
   }

   public void setStartYInExcel(int startYInExcel) {
      this.startYInExcel = startYInExcel;
   }

   public int getEndXInExcel() {
      return endXInExcel;
   }

   public void setEndXInExcel(int endXInExcel) {
      this.endXInExcel = endXInExcel;
   }

   public int getEndYInExcel() {
      return endYInExcel;
   }

   public void setEndYInExcel(int endYInExcel) {
      this.endYInExcel = endYInExcel;
   }

   private String id = "";

   private int startXInExcel;
   private int startYInExcel;
   private int endXInExcel;
   private int endYInExcel;
}
