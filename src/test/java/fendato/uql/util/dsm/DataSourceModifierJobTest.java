/*
 * Drives the datasourcemodify Ant task from a build file written into a temporary directory,
 * beside a datasource.xml holding one JDBC source. The first test copies the file into a property
 * while the target runs, to see the new url, user and login flag. After the build-finished event
 * it expects the original text back and only the two files left. The second test runs two
 * restoring tasks, to urls b and c, and expects the text from before the first one at the end.
 */
package fendato.uql.util.dsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The datasourcemodify Ant task rewrites a data source of datasource.xml
 * and restores the file when the build finishes.
 */
public class DataSourceModifierJobTest {
   @TempDir
   Path dir;

   @Test
   void rewritesAndRestoresTheRegistry() throws Exception {
      Path ds = dir.resolve("datasource.xml");
      // orig is compared as exact text at the end, so the restore must give back the same
      // characters, not just an equivalent document.
      String orig = "<registry><datasource name=\"orders\"><ds_jdbc url=\"jdbc:derby:a\"" +
         " driver=\"d1\" requireLogin=\"false\"/></datasource></registry>";
      Files.writeString(ds, orig);
      // loadfile copies datasource.xml into the property during while the target runs, after the
      // task and before any restore.
      Files.writeString(dir.resolve("build.xml"),
         "<project name=\"p\" default=\"deploy\">" +
         "<taskdef name=\"datasourcemodify\" classname=\"" +
         DataSourceModifier.class.getName() + "\"/>" +
         "<target name=\"deploy\"><datasourcemodify restore=\"true\">" +
         "<ds_jdbc name=\"orders\" url=\"jdbc:derby:b\" user=\"sa\"" +
         " requireLogin=\"true\"/></datasourcemodify>" +
         "<loadfile property=\"during\" srcFile=\"datasource.xml\"/></target></project>");

      Project project = new Project();
      project.init();
      File build = dir.resolve("build.xml").toFile();
      // ant.file and basedir make relative paths in the build, such as datasource.xml, resolve
      // inside the temporary directory.
      project.setUserProperty("ant.file", build.getAbsolutePath());
      project.setUserProperty("basedir", dir.toString());
      ProjectHelper.configureProject(project, build);
      // The build events are fired by hand around executeTarget; the restore is checked only after
      // fireBuildFinished, and loadfile must still see the modified file before it.
      project.fireBuildStarted();
      project.executeTarget("deploy");

      String during = project.getProperty("during");
      assertTrue(during.contains("url=\"jdbc:derby:b\""), during);
      assertTrue(during.contains("user=\"sa\""), during);
      assertTrue(during.contains("requireLogin=\"true\""), during);

      project.fireBuildFinished(null);
      assertEquals(orig, Files.readString(ds));
      // Two entries, datasource.xml and build.xml, so any extra file the task writes must be gone
      // once it restores.
      assertEquals(2, dir.toFile().list().length);
   }

   @Test
   void twoRestoringTasksRestoreTheOriginal() throws Exception {
      Path ds = dir.resolve("datasource.xml");
      String orig = "<registry><datasource name=\"orders\"><ds_jdbc url=\"jdbc:derby:a\"" +
         " driver=\"d1\" requireLogin=\"false\"/></datasource></registry>";
      Files.writeString(ds, orig);
      // task is the shared start of both task elements; the text appended after it finishes each
      // url as b or c.
      String task = "<datasourcemodify restore=\"true\"><ds_jdbc name=\"orders\" url=\"jdbc:derby:";
      Files.writeString(dir.resolve("build.xml"),
         "<project name=\"p\" default=\"deploy\"><taskdef name=\"datasourcemodify\" classname=\"" +
         DataSourceModifier.class.getName() + "\"/><target name=\"deploy\">" + task +
         "b\"/></datasourcemodify><sleep milliseconds=\"5\"/>" + task +
         "c\"/></datasourcemodify></target></project>");

      Project project = new Project();
      project.init();
      File build = dir.resolve("build.xml").toFile();
      // Unlike the first test, only basedir is set, and it alone places datasource.xml.
      project.setUserProperty("basedir", dir.toString());
      ProjectHelper.configureProject(project, build);
      project.fireBuildStarted();
      project.executeTarget("deploy");
      project.fireBuildFinished(null);
      // The file must hold the text from before the first task, not the url b content the second
      // task started from.
      assertEquals(orig, Files.readString(ds));
      assertEquals(2, dir.toFile().list().length);
   }
}
