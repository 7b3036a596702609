/*
 * Produces a paged HTMLGenerator whose output goes into a zip archive, so the bundle's pages and
 * scripts share one stream.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.HTMLGenerator;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The HTML bundle(multiple pages with scripts) format generator factory.
 * 
 */
public class HTMLBundleGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      // A stream that is already a ZipOutputStream is used as is and any other is wrapped, so the
      // generator always receives a zip stream.
      if(!(out instanceof ZipOutputStream)) {
         out = new ZipOutputStream(out);
      }

      return new HTMLGenerator(out);
   }
}
