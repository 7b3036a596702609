package fendato.report.vbscript.parser;

import fendato.report.ReportSheet;
import fendato.report.internal.ReportScriptEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

/**
 * TestCases translates the VBScript files named in a list file, one a line,
 * runs each translation in a report script environment and writes the
 * JavaScript, the warnings and PASS or FAIL of each file to the test log.
 */
public class TestCases {
   /**
    * Set the report the scripts see as <code>report</code>.
    */
   public void setReportSheet(ReportSheet report) {
      this.report = report;
   }

   /**
    * Run the files of a list file. A relative file name is relative to the
    * list file's folder.
    */
   public void execute(String listfile) {
      Test.markStart();

      try(BufferedReader reader = new BufferedReader(new FileReader(listfile))) {
         File dir = new File(listfile).getAbsoluteFile().getParentFile();
         String line;

         while((line = reader.readLine()) != null) {
            if(line.trim().length() > 0) {
               run(new File(line.trim()).isAbsolute() ? new File(line.trim()) :
                   new File(dir, line.trim()));
            }
         }
      }
      catch(Exception ex) {
         log("FAIL " + listfile + ": " + ex + "\n");
      }

      Test.markEnd();
   }

   /**
    * Translate and run one file.
    */
   private void run(File file) {
      log("\n=== " + file.getName() + "\n");

      try {
         VBASTNode root = new VBParser(new String(Files.readAllBytes(file.toPath()))).parse();
         String js = root.convertToJS();
         log(js + "\n" + root.getWarningMessage());

         ReportScriptEnv env = new ReportScriptEnv();

         if(report != null) {
            env.put("report", report);
         }

         Object val = env.exec(env.compile(js), null);
         log("PASS " + file.getName() + " => " + val + "\n");
      }
      catch(Exception ex) {
         log("FAIL " + file.getName() + ": " + ex.getMessage() + "\n");
      }
   }

   private void log(String msg) {
      try {
         Test.writer.write(msg);
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }
   }

   private ReportSheet report;
}
