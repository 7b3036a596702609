/*
 * Supplies a TextGenerator that writes plain text to the given output stream; option is unused by
 * this factory.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.TextGenerator;

import java.io.OutputStream;

/**
 * The plain text generator factory.
 * 
 */
public class TextGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return new TextGenerator(out);
   }
}
