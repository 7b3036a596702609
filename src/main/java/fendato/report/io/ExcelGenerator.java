package fendato.report.io;

import fendato.report.io.excel.BiffConstants;

import java.io.OutputStream;

/**
 * Base of the generators of Excel (BIFF8) files. createExcelGenerator gives
 * the generator of a type: EXCEL2000 lays the pages of the report on one
 * sheet with page breaks between them, EXCEL_SHEET on one sheet without
 * breaks, EXCEL_DATA lays the other elements on the grid of the tables.
 */
public abstract class ExcelGenerator extends AbstractGenerator {
   /**
    * Create the generator of an Excel type.
    * @param out the stream the file is written to.
    * @param type EXCEL2000, EXCEL_SHEET or EXCEL_DATA.
    */
   public static ExcelGenerator createExcelGenerator(OutputStream out, String type) {
      BiffConstants.setVersion(BiffConstants.BIFF8);
      BiffConstants.setGenerateType(type);

      if("EXCEL_DATA".equals(type)) {
         return new ExcelDataGenerator(out, type);
      }

      return new ExcelSheetGenerator(out, type);
   }

   /**
    * Create a generator writing to a stream.
    * @param out the stream.
    * @param name the type of the generator.
    */
   protected ExcelGenerator(OutputStream out, String name) {
      setOutput(out);
      this.name = name;
   }

   /**
    * Get the type of the generator.
    */
   public String getName() {
      return name;
   }

   private String name;
}
