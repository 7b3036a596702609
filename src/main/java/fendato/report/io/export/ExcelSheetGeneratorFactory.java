/*
 * Creates an ExcelGenerator in EXCEL_SHEET mode over the caller's stream; only this mode string
 * sets it apart from the other Excel factories, and option is unused.
 */
package fendato.report.io.export;

import fendato.report.io.ExcelGenerator;
import fendato.report.io.Generator;

import java.io.OutputStream;

/**
 * The MS Excel 2000 Sheet format generator factory.
 * 
 */
public class ExcelSheetGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return ExcelGenerator.createExcelGenerator(
         out, "EXCEL_SHEET");
   }
}
