/*
 * Supplies a DelimitedFormatter bound to the caller's output stream when FormatterFactory asks for
 * a formatter; the option argument is ignored.
 */
package fendato.report.io.export;

import fendato.report.io.DelimitedFormatter;
import fendato.report.io.Formatter;

import java.io.OutputStream;

/**
 * The delimited data formatter factory.
 * 
 */
public class DelimitedFormatterFactory extends FormatterFactory {
   @Override
   protected Formatter createFormatter(OutputStream out, Object option) {
      return new DelimitedFormatter(out);
   }
}
