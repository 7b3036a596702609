package fendato.report.io.export;

import fendato.report.io.Formatter;

import java.io.OutputStream;

/**
 * Creates the formatter of an export format. The format's factory is named
 * in /fendato/report/io/builder.xml.
 */
public abstract class FormatterFactory {
   /**
    * Get the factory of a class name.
    */
   public static FormatterFactory getFactory(String cls) throws Exception {
      return (FormatterFactory)
         Class.forName(cls).getDeclaredConstructor().newInstance();
   }

   /**
    * Create a formatter writing to an output stream.
    * @param out the output stream.
    * @param option the option of the format, or null.
    */
   public Formatter getFormatter(OutputStream out, Object option) {
      return createFormatter(out, option);
   }

   /**
    * Create the formatter of the format.
    */
   protected abstract Formatter createFormatter(OutputStream out,
                                                Object option);
}
