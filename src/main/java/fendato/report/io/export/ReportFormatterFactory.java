/*
 * Creates a ReportFormatter bound to the caller's output stream for FormatterFactory; the option
 * argument is not used.
 */
package fendato.report.io.export;

import fendato.report.io.Formatter;
import fendato.report.io.ReportFormatter;

import java.io.OutputStream;

/**
 * The report formatter factory.
 * 
 */
public class ReportFormatterFactory extends FormatterFactory {
   @Override
   protected Formatter createFormatter(OutputStream out, Object option) {
      return new ReportFormatter(out);
   }
}
