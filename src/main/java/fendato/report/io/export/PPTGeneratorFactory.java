/*
 * Answers GeneratorFactory's request with a new PPTGenerator that writes to the caller's output
 * stream; the option argument plays no part.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.PPTGenerator;

import java.io.OutputStream;

/**
 * The MS PowerPoint format generator factory.
 * 
 */
public class PPTGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      return new PPTGenerator(out);
   }
}
