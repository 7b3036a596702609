/*
 * Builds HTMLGenerator with the false flag, so output is not split into pages; as in the paged
 * factory, the data output location comes from option.
 */
package fendato.report.io.export;

import fendato.report.io.Generator;
import fendato.report.io.HTMLGenerator;

import java.io.File;
import java.io.OutputStream;

/**
 * The HTML (no paging) format generator factory.
 * 
 */
public class HTMLNoPageGeneratorFactory extends GeneratorFactory {
   @Override
   protected Generator createGenerator(OutputStream out, Object option) {
      HTMLGenerator html = new HTMLGenerator(out, false);

      // For example, option "out" becomes new File("out"), a File is passed through unchanged, and
      // null or any other type falls back to ".".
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
