/*
 * Turns viewsheet formatting (borders, border colors, alignment, fonts, backgrounds) into Apache
 * POI HSSF cell styles and fonts, and writes table cells into a sheet as merged regions. The
 * region setters walk only the edge cells of a Region, fetching or creating each row and cell
 * through getRow and getCell, and take a style from getCellStyle before writing it back onto the
 * cell. writeTableCell ties the pieces together: it converts positions to row and column through
 * the exporter, merges the region, applies borders and border colors, then sets background,
 * alignment, font and text on the top-left cell. Viewsheet codes are translated through the static
 * lookup tables, and values with no match fall back to a thin border, left alignment or top
 * alignment.
 */
package fendato.report.io.viewsheet.excel;

import fendato.report.StyleConstants;
import fendato.report.io.viewsheet.VSFontHelper;
import fendato.uql.viewsheet.VSFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 * Utility methods for exporting viewsheets to Excel.
 */
public class ExcelVSUtil {

   /**
    * Multiplies a pixel width into Excel column width units, e.g. a 100 pixel column becomes 3657
    * units after the cast to short.
    */
   public static final double EXCEL_PIXEL_WIDTH_FACTOR = 36.57d;
   /**
    * Multiplies a pixel height into row height units, e.g. a 20 pixel row becomes a height of 300.
    */
   public static final double EXCEL_PIXEL_HEIGHT_FACTOR = 15d;

   /**
    * The 8192 bit is tested before any table lookup, so it yields a double border whatever other
    * bits are set.
    */
   public static short getBorderStyle(int v2) {
      // handle weird case of * | *
      if((v2 & 8192) != 0) {
         return HSSFCellStyle.BORDER_DOUBLE;
      }

      // Lookup needs an exact match against borderMap, so a combined value outside the table falls
      // through to a thin border; MEDIUM_DASH and LARGE_DASH both map to 8, so the mapping cannot
      // be reversed.
      for(int i = 0; i < borderMap.length; i++){
         if(v2 == borderMap[i][0]) {
            return (short) borderMap[i][1];
         }
      }

      return HSSFCellStyle.BORDER_THIN;
   }

   public static short getHorizontalAlign(int v2) {
      // Only the low three bits count, e.g. 18 (2 | 16) masks to 2 and maps to 2; a value such as
      // 3 matches no entry and gives ALIGN_LEFT.
      int align = v2 & 7;

      for(int i = 0; i < horizontalMap.length; i++) {
         if(align == horizontalMap[i][0]) {
            return (short) horizontalMap[i][1];
         }
      }

      return HSSFCellStyle.ALIGN_LEFT;
   }

   /**
    * Get vertical alignment.
    */
   public static short getVerticalAlign(int v2) {
      // Mask 120 keeps bits 8, 16, 32 and 64, e.g. 18 masks to 16 and maps to 1; 64 alone, or two
      // bits together, has no entry and gives VERTICAL_TOP.
      int align = v2 & 120;

      for(int i = 0; i < verticalMap.length; i++) {
         if(align == verticalMap[i][0]) {
            return (short) verticalMap[i][1];
         }
      }

      return HSSFCellStyle.VERTICAL_TOP;
   }

   /**
    * Translate font style.
    */
   public static HSSFFont translateFontStyle(Font font, short color,
                                             HSSFWorkbook wb,
                                             boolean adjustingForPrinter) {

      // Bits above the AWT bold and italic flags carry extra text effects that the checks below
      // test individually.
      int style = font.getStyle();
      int typeOffset = HSSFFont.SS_NONE;

      // superscript and subscript flags of the style font
      if((style & 0x40) != 0) {
         typeOffset = HSSFFont.SS_SUPER;
      }
      else if((style & 0x80) != 0) {
         typeOffset = HSSFFont.SS_SUB;
      }

      int under = HSSFFont.U_NONE;

      // underline flag
      if((style & 0x10) != 0) {
         under = HSSFFont.U_SINGLE;
      }

      // strikethrough flag
      boolean strike = ((style & 0x20) != 0);

      // When printing, sizes below 9 are raised to 9; larger sizes pass through unchanged.
      int size = VSFontHelper.getFontSize(font);

      if(adjustingForPrinter && size < 9) {
         size = 9;
      }

      // Looks for a workbook font that already has every attribute, so repeated cells reuse one
      // font record; heights are in twentieths of a point, e.g. a 10 point font gives 200.
      HSSFFont hssfFont = wb.findFont(font.isBold() ? HSSFFont.BOLDWEIGHT_BOLD
                                         : HSSFFont.BOLDWEIGHT_NORMAL,
                                      color, (short) (size * 20),
                                      font.getFontName(),
                                      font.isItalic(), strike,
                                      (short) typeOffset, (byte) under);

      // Only when no match exists is a new font created, with the same attributes passed to
      // findFont so a later call with equal input finds and reuses it.
      if(hssfFont == null) {
         hssfFont = wb.createFont();
         hssfFont.setBoldweight(font.isBold() ? HSSFFont.BOLDWEIGHT_BOLD
                                   :HSSFFont.BOLDWEIGHT_NORMAL);
         hssfFont.setColor(color);
         hssfFont.setFontHeight((short) (size * 20));
         hssfFont.setFontName(font.getFontName());
         hssfFont.setItalic(font.isItalic());
         hssfFont.setStrikeout(strike);
         hssfFont.setTypeOffset((short) typeOffset);
         hssfFont.setUnderline((byte) under);
      }

      return hssfFont;
   }

   /**
    * Set the first column border to style
    * @param style
    */
   public static void setBorderLeft(short style, Region r, HSSFWorkbook wb,
                                    HSSFSheet hssfSheet) {
      // A null region, workbook or sheet makes the call do nothing; the same guard opens each edge
      // setter below.
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      int beginRow = r.getRowFrom();
      int endRow = r.getRowTo();
      short beginColumn = r.getColumnFrom();

      HSSFRow hssfRow = null;
      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Walks every row of the region, inclusive of both ends, but touches only the first column.
      for(int i = beginRow; i <= endRow; i++) {
         hssfRow = getRow(i, hssfSheet);
         hssfCell = getCell(beginColumn, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setBorderLeft(style);
         // Assigning the style back is what makes a style newly created by getCellStyle take
         // effect on the cell.
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   /**
    * Set the last column border to style
    * @param style
    */
   public static void setBorderRight(short style, Region r, HSSFWorkbook wb,
                                     HSSFSheet hssfSheet) {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      int beginRow = r.getRowFrom();
      int endRow = r.getRowTo();
      short endColumn = r.getColumnTo();
      HSSFRow hssfRow = null;
      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Walks every row of the region but touches only the last column.
      for(int i = beginRow; i <= endRow; i++) {
         hssfRow = getRow(i, hssfSheet);
         hssfCell = getCell(endColumn, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setBorderRight(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   /**
    * Set the first row border to style
    * @param style
    */
   public static void setBorderTop(short style, Region r, HSSFWorkbook wb,
                                   HSSFSheet hssfSheet) {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      short beginColumn = r.getColumnFrom();
      short endColumn = r.getColumnTo();
      int beginRow = r.getRowFrom();
      // Only the first row is touched; it is created if absent, and every column from first to
      // last inclusive gets a top border.
      HSSFRow hssfRow = getRow(beginRow, hssfSheet);

      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      for(int i = beginColumn; i <= endColumn; i++) {
         hssfCell = getCell(i, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setBorderTop(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   /**
    * Set the last row border to style
    * @param style
    */
   public static void setBorderBottom(short style, Region r, HSSFWorkbook wb,
                                      HSSFSheet hssfSheet) {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      short beginColumn = r.getColumnFrom();
      short endColumn = r.getColumnTo();
      int endRow = r.getRowTo();
      // Only the last row of the region gets the bottom border, across all its columns.
      HSSFRow hssfRow = getRow(endRow, hssfSheet);

      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      for(int i = beginColumn; i <= endColumn; i++) {
         hssfCell = getCell(i, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setBorderBottom(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   public static void setLeftBorderColor(short color, Region r, HSSFWorkbook wb,
                                         HSSFSheet hssfSheet) {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      int beginRow = r.getRowFrom();
      int endRow = r.getRowTo();
      short beginColumn = r.getColumnFrom();
      HSSFRow hssfRow = null;
      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Colors the left edge of the first column in each row, mirroring setBorderLeft.
      for(int i = beginRow; i <= endRow; i++) {
         hssfRow = getRow(i, hssfSheet);
         hssfCell = getCell(beginColumn, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setLeftBorderColor(color);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   public static void setRightBorderColor(short style, Region r,
                                          HSSFWorkbook wb, HSSFSheet hssfSheet)
   {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      int beginRow = r.getRowFrom();
      int endRow = r.getRowTo();
      short endColumn = r.getColumnTo();
      HSSFRow hssfRow = null;
      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Colors the right edge of the last column in each row.
      for(int i = beginRow; i <= endRow; i++) {
         hssfRow = getRow(i, hssfSheet);
         hssfCell = getCell(endColumn, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setRightBorderColor(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   public static void setTopBorderColor(short style, Region r,
                                        HSSFWorkbook wb, HSSFSheet hssfSheet) {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      short beginColumn = r.getColumnFrom();
      short endColumn = r.getColumnTo();
      int beginRow = r.getRowFrom();
      HSSFRow hssfRow = getRow(beginRow, hssfSheet);

      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Colors the top edge of each cell in the first row.
      for(int i = beginColumn; i <= endColumn; i++) {
         hssfCell = getCell(i, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setTopBorderColor(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   public static void setBottomBorderColor(short style, Region r,
                                           HSSFWorkbook wb, HSSFSheet hssfSheet)
   {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      short beginColumn = r.getColumnFrom();
      short endColumn = r.getColumnTo();
      int endRow = r.getRowTo();
      HSSFRow hssfRow = getRow(endRow, hssfSheet);

      HSSFCell hssfCell = null;
      HSSFCellStyle hssfCellStyle = null;

      // Colors the bottom edge of each cell in the last row.
      for(int i = beginColumn; i <= endColumn; i++) {
         hssfCell = getCell(i, hssfRow);
         hssfCellStyle = getCellStyle(hssfCell, wb);
         hssfCellStyle.setBottomBorderColor(style);
         hssfCell.setCellStyle(hssfCellStyle);
      }
   }

   public static void setRegionBackground(HSSFWorkbook wb, HSSFSheet hssfSheet,
      Region r, VSFormat areaFmt, ExcelColorHelper colorHelper)
   {
      if(r == null || wb == null || hssfSheet == null) {
         return;
      }

      short beginColumn = r.getColumnFrom();
      short endColumn = r.getColumnTo();
      int beginRow = r.getRowFrom();
      int endRow = r.getRowTo();
      HSSFCell cell = null;
      HSSFRow row = null;
      HSSFCellStyle cellStyle = null;

      // Covers every cell of the region, not just its edges.
      for(int i = beginRow; i <= endRow; i++) {
         row = getRow(i, hssfSheet);

         for(int j = beginColumn; j <= endColumn; j++) {
            cell = getCell(j, row);
            cellStyle = getCellStyle(cell, wb);
            Color bg = areaFmt.getBackground();

            // With no background the cell's style is left unchanged rather than cleared.
            if(bg != null) {
               cellStyle.setFillForegroundColor(colorHelper.getIndex(bg));
               cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
               cell.setCellStyle(cellStyle);
            }
         }
      }
   }

   /**
    * Point x is the start column and y the start row; the span becomes inclusive end indices, e.g.
    * start (2, 3) with span 4 by 2 merges columns 2 to 5 and rows 3 to 4; a null point or span
    * returns null and merges nothing.
    */
   public static Region mergeRegion(Point beginRowCol,
                                    Dimension span, HSSFSheet hssfSheet)
   {
      if(beginRowCol == null || span == null) {
         return null;
      }

      int startCol = beginRowCol.x;
      int endCol = beginRowCol.x + span.width - 1;
      int startRow = beginRowCol.y;
      int endRow = beginRowCol.y + span.height - 1;

      hssfSheet.getRow((short) startRow);

      Region r = new Region(startRow, (short) startCol, endRow, (short) endCol);
      hssfSheet.addMergedRegion(r);

      return r;
   }

   public static void setBackgroundAndAlign(HSSFWorkbook wb, HSSFCell cell,
                                            VSFormat fmt,
                                            ExcelColorHelper colorHelper)
   {
      HSSFCellStyle cellStyle = getCellStyle(cell, wb);

      // Horizontal and vertical alignment are both read from the same getAlignment value, each
      // picking its own bits through a different mask.
      if(fmt != null) {
         if(fmt.getBackground() != null) {
            cellStyle.setFillForegroundColor(
               colorHelper.getIndex(fmt.getBackground()));
            cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
         }

         cellStyle.setWrapText(fmt.isWrapping());
         cellStyle.setAlignment(
            getHorizontalAlign(fmt.getAlignment()));
         cellStyle.setVerticalAlignment(
            getVerticalAlign(fmt.getAlignment()));
      }
      else {
         cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
         cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
      }

      cell.setCellStyle(cellStyle);
   }

   public static void drawObjectFormat(HSSFWorkbook wb, HSSFCell cell,
                                       VSFormat fmt, ExcelColorHelper colorHelper)
   {
      HSSFCellStyle cellStyle = getCellStyle(cell, wb);

      // With a null format the style is neither changed nor set on the cell.
      if(fmt != null) {
         if(fmt.getBackground() != null) {
            cellStyle.setFillForegroundColor(
               colorHelper.getIndex(fmt.getBackground()));
            cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
         }

         cell.setCellStyle(cellStyle);
      }
   }

   public static void setTextFormat(HSSFRichTextString text, VSFormat fmt,
                                    ExcelColorHelper colorHelper, HSSFWorkbook wb, boolean adjustingForPrinter)
   {
      if(fmt == null) {
         return;
      }

      // A null font falls back to the default viewsheet font and a null foreground to black, so a
      // font is always applied when a format is given.
      short color = 0;
      java.awt.Font font = (fmt.getFont() == null) ?
         VSFontHelper.getDefaultFont() : fmt.getFont();
      java.awt.Color foreground = fmt.getForeground();

      if(foreground == null) {
         foreground = new Color(0, 0 , 0);
      }

      color = colorHelper.getIndex(foreground);

      HSSFFont hssfFont = translateFontStyle(font, color, wb, adjustingForPrinter);
      // The font is applied to the entire rich text, not a character range.
      text.applyFont(hssfFont);
   }

   public static void setRegionBorders(HSSFWorkbook wb, HSSFSheet hssfSheet,
                                       Region r, VSFormat areaFmt, int where)
   {
      // Does nothing without a format or its borders; a null region is then stopped by the guard
      // inside each edge setter.
      if(areaFmt == null || areaFmt.getBorders() == null) {
         return;
      }

      // Left and right borders always come from the format; top and bottom depend on the where
      // code.
      setBorderLeft(getBorderStyle(areaFmt.getBorders().left),
                    r, wb, hssfSheet);

      setBorderRight(getBorderStyle(areaFmt.getBorders().right),
                     r, wb, hssfSheet);

      // Header takes top and bottom from the format, content clears both, tail clears the top and
      // keeps the format's bottom; any other value leaves top and bottom untouched.
      switch(where) {
      case CELL_H_HEADER:
         setBorderTop(getBorderStyle(areaFmt.getBorders().top),
                      r, wb, hssfSheet);
         setBorderBottom(
            getBorderStyle(areaFmt.getBorders().bottom), r, wb, hssfSheet);
         break;
      case CELL_H_CONTENT:
         setBorderTop(HSSFCellStyle.BORDER_NONE, r, wb, hssfSheet);
         setBorderBottom(HSSFCellStyle.BORDER_NONE, r, wb, hssfSheet);
         break;
      case CELL_H_TAIL:
         setBorderTop(HSSFCellStyle.BORDER_NONE, r, wb, hssfSheet);
         setBorderBottom(
            getBorderStyle(areaFmt.getBorders().bottom), r, wb, hssfSheet);
         break;
      }
   }

   public static void setRegionBorderColors(
      HSSFWorkbook wb, HSSFSheet hssfSheet, Region r, VSFormat areaFmt,
      ExcelColorHelper colorHelper)
   {
      // Unlike setRegionBorders, all four edge colors are always taken from the format, whatever
      // the region's position.
      if(areaFmt == null || areaFmt.getBorderColors() == null) {
         return;
      }

      setLeftBorderColor(
         colorHelper.getIndex(areaFmt.getBorderColors().leftColor),
                         r, wb, hssfSheet);
      setRightBorderColor(
         colorHelper.getIndex(areaFmt.getBorderColors().rightColor),
         r, wb, hssfSheet);
      setTopBorderColor(
         colorHelper.getIndex(areaFmt.getBorderColors().topColor),
                        r, wb, hssfSheet);
      setBottomBorderColor(
         colorHelper.getIndex(areaFmt.getBorderColors().bottomColor),
                           r, wb, hssfSheet);
   }

   /**
    * Fetch-or-create, so callers may write to any row index without preparing the sheet first.
    */
   public static HSSFRow getRow(int rowIndex, HSSFSheet hssfSheet) {
      HSSFRow row = hssfSheet.getRow(rowIndex);

      if(row == null) {
         row = hssfSheet.createRow(rowIndex);
      }

      return row;
   }

   /**
    * The index is narrowed to short, so values above the short range wrap.
    */
   public static HSSFCell getCell(int cellIndex, HSSFRow row) {
      HSSFCell cell = row.getCell((short) cellIndex);

      if(cell == null) {
         cell = row.createCell((short) cellIndex);
      }

      return cell;
   }

   /**
    * Write a cell out as a merged region and add the region to the sheet.
    * @param span the span of the cell
    */
   public static void writeTableCell(
      int x, int y, Dimension span, int alignVertical, int alignHorizontal,
      VSFormat fmt, String strVal, HSSFSheet hssfSheet, HSSFWorkbook wb,
      ExcelColorHelper colorHelper, ExcelVSExporter exporter)
   {
      // Three positions are converted through the exporter: the nominal start, the end after
      // adding the alignment offsets and span, and the start after adding the alignment offsets
      // alone.
      Point startPoint = exporter.getRowCol(new Point(x, y));
      Point endPoint =
         exporter.getRowCol(
            new Point(x + alignHorizontal + span.width,
               y + alignVertical + span.height));
      Point realStartPoint =
         exporter.getRowCol(
            new Point(x + alignHorizontal, y + alignVertical));

      int startCol = startPoint.x;
      int startRow = startPoint.y;
      // Span is measured from the aligned start, e.g. if the aligned start maps to column 3, row 5
      // and the end maps to column 6, row 7, the span is 3 columns by 2 rows.
      Dimension realSpan = new Dimension(endPoint.x - realStartPoint.x,
         endPoint.y - realStartPoint.y);
      // Adding these offsets back to the nominal start lands on the aligned start, so the region
      // above covers columns 3 to 5 and rows 5 to 6 in the example.
      int vertOffset = realStartPoint.y - startPoint.y;
      int horzOffset = realStartPoint.x - startPoint.x;

      Region cellRegion = new Region(startRow + vertOffset,
         (short) (startCol + horzOffset),
         startRow + vertOffset + realSpan.height - 1,
         (short) (startCol + horzOffset + realSpan.width - 1));

      // The region is merged before styling, and CELL_H_HEADER gives it all four borders from the
      // format.
      hssfSheet.addMergedRegion(cellRegion);
      setRegionBorders(wb, hssfSheet, cellRegion, fmt, CELL_H_HEADER);
      setRegionBorderColors(wb, hssfSheet, cellRegion, fmt, colorHelper);
      // Style and value go on the top-left cell of the merged region.
      HSSFCell cell = getCell((short) (startCol + horzOffset),
                              getRow(startRow + vertOffset, hssfSheet));

      setBackgroundAndAlign(wb, cell, fmt, colorHelper);

      HSSFRichTextString text = new HSSFRichTextString(strVal);
      // Passing false keeps the font size as given, without the printer minimum.
      setTextFormat(text, fmt, colorHelper, wb, false);

      cell.setCellValue(text);
   }

   /**
    * Reuses the cell's current style unless its index equals NoCellStyle; in that case a new
    * workbook style is created, which carries none of the settings of the style it replaces.
    */
   private static HSSFCellStyle getCellStyle(HSSFCell hssfCell, HSSFWorkbook wb) {
      HSSFCellStyle cellStyle = hssfCell.getCellStyle();

      if(cellStyle.getIndex() == NoCellStyle) {
         cellStyle = wb.createCellStyle();
      }

      return cellStyle;
   }

   // viewsheet border style -> excel border style
   private static int[][] borderMap = {
      {0, 0},
      {StyleConstants.THIN_LINE, 1},
      {StyleConstants.MEDIUM_LINE, 2},
      {StyleConstants.DASH_LINE, 3},
      {StyleConstants.THICK_LINE, 5},
      {StyleConstants.DOUBLE_LINE, 6},
      {StyleConstants.DOT_LINE, 7},
      {StyleConstants.MEDIUM_DASH, 8},
      {StyleConstants.LARGE_DASH, 8}
   };

   // viewsheet horizontal alignment -> excel horizontal alignment
   private static int[][] horizontalMap = {
      {1, 1},
      {2, 2},
      {4, 3},
   };

   // viewsheet vertical alignment -> excel vertical alignment
   private static int[][] verticalMap = {
      {8, 0},
      {16, 1},
      {32, 2},
   };

   /**
    * Style index that getCellStyle treats as meaning the cell needs a style of its own.
    */
   private static int NoCellStyle = 0x0f;

   // cell where constant
   public static final int CELL_H_HEADER = 0;
   /**
    * Values for the where argument of setRegionBorders; writeTableCell passes CELL_H_HEADER.
    */
   public static final int CELL_H_CONTENT = 1;
   public static final int CELL_H_TAIL = 2;
}
