package fendato.analytic.web.flash.debug;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ASProfilerTest {
   @TempDir
   Path dir;

   private static final String SOURCE =
      "/* a chart */\n" +
      "class Chart {\n" +
      "   public function draw(w:Number, label:String):Number {\n" +
      "      if(w >= 2 && label != \"a\\\"}\") { n += w; }\n" +
      "      return n * 2; // twice }\n" +
      "   }\n" +
      "   public function get size():Number { return n; }\n" +
      "}\n";

   /**
    * Profiling rewrites each function of an ActionScript file as a renamed
    * body and a wrapper of the old signature that calls it between the
    * profiler's begin and end, keeping the rest of the file (comments,
    * strings with braces, getters) as it was; verifying leaves it alone.
    */
   @Test
   void profileWrapsFunctions() throws Exception {
      Path file = dir.resolve("Chart.as");
      Files.writeString(file, SOURCE);

      ASProfiler.main(new String[] {"-v", file.toString()});
      assertEquals(SOURCE, Files.readString(file));

      ASProfiler.main(new String[] {"-p", file.toString()});
      String out = Files.readString(file);
      assertTrue(out.contains("/* a chart */\nclass Chart {\n   public function draw_PROF_"), out);
      assertTrue(out.contains("(w:Number, label:String):Number {\n" +
         "      if(w >= 2 && label != \"a\\\"}\") { n += w; }\n" +
         "      return n * 2; // twice }\n   }\n" +
         "public function draw(w:Number,label:String): Number {\n" +
         "fendato.analytic.web.flash.debug.ASProf.getProf().begin('Chart.draw');\n" +
         "var rc = draw_PROF_"), out);
      assertTrue(out.contains("(w,label);\n" +
         "fendato.analytic.web.flash.debug.ASProf.getProf().end('Chart.draw');\n" +
         "return rc;\n}\n" +
         "   public function get size():Number { return n; }\n}\n"), out);
   }
}
