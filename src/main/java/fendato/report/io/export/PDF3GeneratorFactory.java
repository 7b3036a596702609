/*
 * Obtains the PDF generator for the given stream from PDF3Generator's static getPDFGenerator
 * rather than a constructor; option is ignored.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.pdf.PDF3Generator;

import java.io.OutputStream;

/**
 * The PDF format generator factory.
 * 
 */
public class PDF3GeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return PDF3Generator.getPDFGenerator(out);
   }
}
