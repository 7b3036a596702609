package printer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the stand-in printer put on paper: the text runs of its PostScript
 * file, which PostScript writes as hex strings (&lt;48656c6c6f&gt; for Hello).
 */
public final class PrintedText {
   /**
    * Wait until a job has ended its document in the file (at most a minute),
    * then give the text runs, one a line.
    */
   public static String read(Path file) throws Exception {
      for(int i = 0; i < 600 && !ended(file); i++) {
         Thread.sleep(100);
      }

      String ps = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
      Matcher hex = Pattern.compile("<([0-9a-fA-F]+)>").matcher(ps);
      StringBuilder text = new StringBuilder();

      while(hex.find()) {
         String run = hex.group(1);

         for(int i = 0; i + 1 < run.length(); i += 2) {
            text.append((char) Integer.parseInt(run.substring(i, i + 2), 16));
         }

         text.append('\n');
      }

      return text.toString();
   }

   private static boolean ended(Path file) throws IOException {
      return Files.exists(file) &&
         new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("%%EOF");
   }
}
