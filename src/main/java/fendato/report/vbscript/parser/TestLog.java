package fendato.report.vbscript.parser;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * TestLog prints the outcome of a test run from TestCases.log: the files
 * that failed and the number of files that passed and failed.
 */
public class TestLog {
   /**
    * Read TestCases.log in the working folder and print its summary.
    */
   public TestLog() {
      int pass = 0;
      int fail = 0;

      try(BufferedReader reader = new BufferedReader(new FileReader("TestCases.log"))) {
         String line;

         while((line = reader.readLine()) != null) {
            if(line.startsWith("PASS ")) {
               pass++;
            }
            else if(line.startsWith("FAIL ")) {
               fail++;
               System.out.println(line);
            }
         }
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }

      System.out.println("Passed: " + pass + ", failed: " + fail);
   }
}
