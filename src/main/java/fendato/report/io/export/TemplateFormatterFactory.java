/*
 * Creates a TemplateFormatter over the supplied output stream whenever FormatterFactory requests a
 * formatter; the option argument is ignored.
 */
package fendato.report.io.export;

import fendato.report.io.Formatter;
import fendato.report.io.TemplateFormatter;

import java.io.OutputStream;

/**
 * The template formatter factory.
 * 
 */
public class TemplateFormatterFactory extends FormatterFactory {
   @Override
   protected Formatter createFormatter(OutputStream out, Object option) {
      return new TemplateFormatter(out);
   }
}
