/*
 * Creates a paged HTMLGenerator over the given stream and takes the location of its data output
 * from the option argument.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.HTMLGenerator;

import java.io.File;
import java.io.OutputStream;

/**
 * The HTML format generator factory.
 * 
 */
public class HTMLGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      HTMLGenerator html = new HTMLGenerator(out);

      // A String option is treated as a path and a File is used directly; anything else, null
      // included, falls back to the current directory ".".
      if(option instanceof String) {
         html.setDataOutput(new File((String) option));
      }
      else if(option instanceof File) {
         html.setDataOutput((File) option);
      }
      else {
         html.setDataOutput(new File("."));
      }

      return html;
   }
}
