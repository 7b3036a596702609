/*
 * Creates an HTMLGenerator with the false flag over a zip stream, which gives the single-page form
 * of the HTML bundle export.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.HTMLGenerator;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * The HTML bundle(single page with scripts) format generator factory.
 * 
 */
public class HTMLBundleNoPageGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      // Only non-zip streams are wrapped, so a ZipOutputStream the caller supplies is not nested
      // inside a second archive.
      if(!(out instanceof ZipOutputStream)) {
         out = new ZipOutputStream(out);
      }

      return new HTMLGenerator(out, false);
   }
}
