package fendato.report.io.export;

import fendato.report.io.Generator;

import java.io.OutputStream;

/**
 * Creates the generator of an export format. The format's factory is named
 * in /fendato/report/io/builder.xml.
 */
public abstract class GeneratorFactory {
   /**
    * Get the factory of a class name.
    */
   public static GeneratorFactory getFactory(String cls) throws Exception {
      return (GeneratorFactory)
         Class.forName(cls).getDeclaredConstructor().newInstance();
   }

   /**
    * Create a generator writing to an output stream.
    * @param out the output stream.
    * @param option the option of the format (such as the folder of the
    * images of HTML), or null.
    */
   public Generator getGenerator(OutputStream out, Object option) {
      return createGenerator(out, option);
   }

   /**
    * Create the generator of the format.
    */
   protected abstract Generator createGenerator(OutputStream out,
                                                Object option);
}
