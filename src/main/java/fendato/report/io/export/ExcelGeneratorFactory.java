/*
 * Returns an ExcelGenerator that writes to the given stream in its EXCEL2000 mode, chosen by the
 * constant passed to createExcelGenerator; option is unused.
 */
package fendato.report.io.export;

import fendato.report.io.ExcelGenerator;
import fendato.report.io.Generator;

import java.io.OutputStream;

/**
 * The MS Excel 2000 format generator factory.
 * 
 */
public class ExcelGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return ExcelGenerator.createExcelGenerator(out, "EXCEL2000");
   }
}
