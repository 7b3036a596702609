/*
 * Builds this export's generator by passing the output stream and the fixed EXCEL_DATA mode string
 * to ExcelGenerator; option is not used.
 */
package fendato.report.io.export;

import fendato.report.io.ExcelGenerator;
import fendato.report.io.Generator;

import java.io.OutputStream;

/**
 * The Excel data generator factory.
 * 
 */
public class ExcelDataGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return ExcelGenerator.createExcelGenerator(out, "EXCEL_DATA");
   }
}
