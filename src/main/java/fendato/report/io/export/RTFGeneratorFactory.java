/*
 * Supplies the generator form of RTF export, a new RTFGenerator over the caller's stream, separate
 * from RTFFormatterFactory's formatter; option is unused.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.RTFGenerator;

import java.io.OutputStream;

/**
 * The MS RichText Format generator factory.
 * 
 */
public class RTFGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return new RTFGenerator(out);
   }
}
