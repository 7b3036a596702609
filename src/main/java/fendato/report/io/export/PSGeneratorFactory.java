/*
 * Supplies a PSGenerator that writes PostScript to the given output stream; the option argument is
 * not consulted.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.PSGenerator;

import java.io.OutputStream;

/**
 * The Postscript generator factory.
 * 
 */
public class PSGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return new PSGenerator(out);
   }
}
