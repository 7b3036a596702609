/*
 * Returns a new RTFFormatter over the given stream whenever FormatterFactory needs a formatter;
 * option is ignored here.
 */
package fendato.report.io.export;

import fendato.report.io.Formatter;
import fendato.report.io.RTFFormatter;

import java.io.OutputStream;

/**
 * The RTF formatter factory.
 * 
 */
public class RTFFormatterFactory extends FormatterFactory {
   @Override
   protected Formatter createFormatter(OutputStream out, Object option) {
      return new RTFFormatter(out);
   }
}
