/*
 * Hands GeneratorFactory a new SVGGenerator that writes to the given output stream; option has no
 * effect.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.SVGGenerator;

import java.io.OutputStream;

/**
 * The SVG generator factory.
 * 
 */
public class SVGGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return new SVGGenerator(out);
   }
}
