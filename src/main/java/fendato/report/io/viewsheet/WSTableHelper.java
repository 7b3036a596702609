package fendato.report.io.viewsheet;

import fendato.report.TableLens;
import fendato.report.io.viewsheet.excel.ExcelColorHelper;
import fendato.util.ItemList;

import java.awt.Color;
import java.util.Date;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * WSTableHelper writes the data of a worksheet table into an excel sheet,
 * one table cell per sheet cell from the top left cell. Header rows are
 * bold, numbers, booleans and dates keep their type, and a cell with a
 * foreground color of its own keeps that color.
 */
public class WSTableHelper {
   /**
    * Constructor.
    * @param colorHelper the color helper of the workbook.
    * @param book the workbook.
    * @param sheet the sheet to write into.
    */
   public WSTableHelper(ExcelColorHelper colorHelper, HSSFWorkbook book,
                        HSSFSheet sheet)
   {
      this.colorHelper = colorHelper;
      this.book = book;
      this.sheet = sheet;
   }

   /**
    * Write the table data.
    * @param table the table of the worksheet, its visible columns in order.
    * @param columns the column infos of the table.
    */
   public void writeData(TableLens table, ItemList columns) {
      int cols = table.getColCount();
      int hrows = table.getHeaderRowCount();

      for(int r = 0; table.moreRows(r); r++) {
         HSSFRow row = sheet.getRow(r);

         if(row == null) {
            row = sheet.createRow(r);
         }

         for(int c = 0; c < cols; c++) {
            HSSFCell cell = row.getCell((short) c);

            if(cell == null) {
               cell = row.createCell((short) c);
            }

            Object obj = table.getObject(r, c);
            boolean header = r < hrows;

            if(obj == null) {
               continue;
            }
            else if(!header && obj instanceof Number) {
               cell.setCellValue(((Number) obj).doubleValue());
            }
            else if(!header && obj instanceof Boolean) {
               cell.setCellValue(((Boolean) obj).booleanValue());
            }
            else if(!header && obj instanceof Date) {
               cell.setCellValue((Date) obj);
            }
            else {
               cell.setCellValue(new HSSFRichTextString(obj.toString()));
            }

            cell.setCellStyle(getStyle(header, !header && obj instanceof Date,
                                       table.getForeground(r, c)));
         }
      }
   }

   /**
    * Get the cell style for a kind of cell; one style is made for each kind.
    */
   private HSSFCellStyle getStyle(boolean header, boolean date, Color fg) {
      String key = header + "," + date + "," + (fg == null ? "" : fg.getRGB() + "");
      HSSFCellStyle style = (HSSFCellStyle) styles.get(key);

      if(style == null) {
         style = book.createCellStyle();

         if(date) {
            style.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
         }

         if(header || fg != null) {
            HSSFFont font = book.createFont();

            if(header) {
               font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            }

            if(fg != null) {
               font.setColor(colorHelper.getIndex(fg));
            }

            style.setFont(font);
         }

         styles.put(key, style);
      }

      return style;
   }

   private ExcelColorHelper colorHelper;
   private HSSFWorkbook book;
   private HSSFSheet sheet;
   private Hashtable styles = new Hashtable();
}
