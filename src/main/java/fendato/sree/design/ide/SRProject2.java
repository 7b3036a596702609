package fendato.sree.design.ide;

import fendato.report.design.ide.SRProject;
import fendato.util.KeyRing;
import fendato.report.ReportLog;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.wizard.WizardModel;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SRProject2 contains extra features of SRProject class.
 */
public class SRProject2 extends SRProject {

    /**
     * Constructor.
     * @param projectRoot the project directory.
     */
    public SRProject2(String projectRoot) {
        // Only passes the project directory to SRProject; no other setup is done here.
        super(projectRoot);
    }

    /**
     * Merge a root directory of an existing project sree.properties file.
     * @param root root directory of an old project.
     */
    public void mergeRepletRegistry(String root) throws Exception {
        // A null root is logged and the merge does nothing.
        if(root == null) {
            ReportLog.print(Catalog.getString("Root directory is null"));
            return;
        }

        String srproject_props =root + File.separator + "sree.properties";
        File file = new File(srproject_props);
        // A missing sree.properties is only logged, and the merge still goes on using
        // repository.xml.
        if(!file.exists())
            ReportLog.print(Catalog.getString(
                                "There is no sree.properties file in root directory"));

        String repository = root + File.separator + "repository.xml";
        file = new File(repository);
        // Without a repository file in the old project there is nothing to merge, so the method
        // returns before touching the new project.
        if(!file.exists()) {
            ReportLog.print(Catalog.getString(
                                "repository.xml file doesn't exist!"));
            return;
        }

        // The old project's registry is read in its own environment, then the project's is back.
        initEnv(root);
        RepletRegistry repletRegistry;
        try {
            repletRegistry = RepletRegistry.getRegistry();
        }
        finally {
            initEnv(getProjectRoot());
        }

        // Takes the replet names from the registry into a Vector so that entries can be removed
        // while conflicts are checked.
        java.util.Enumeration e = repletRegistry.getRepletNames(false);
        java.util.Vector v = new java.util.Vector();
        while(e.hasMoreElements()) {
            String last = (String)e.nextElement();
            v.add(last);
        }

        String projectRepository = SreeEnv.getProperty("replet.repository.file");
        if(projectRepository == null) projectRepository = getProjectRoot() +
            File.separator + "repository.xml";

        file = new File(projectRepository);
        // When the new project has no repository.xml yet, the old one is copied whole, so its
        // replets need no separate registration and only their files are copied.
        if(!file.exists()) { // if the new project has no repository.xml yet
            copyFile(repository, projectRepository);
            for(int i = 0; i < v.size(); i++) {
                moveFile(repletRegistry, (String)v.elementAt(i), root);
            }
        }
        else {
            // read existing project's registry
            registry = RepletRegistry.getRegistry();
            java.util.Enumeration en = registry.getRepletNames(false);

            // replets with a conflicting name are reported and skipped
            while(en.hasMoreElements()) {
                String tmp = (String)en.nextElement();
                for(int i = 0; i < v.size(); i++) {
                    if(tmp.equalsIgnoreCase((String)v.elementAt(i))) {
                        ReportLog.print(super.CONFLICT_MSG + Catalog.getString(tmp));
                        v.removeElementAt(i);
                        i --;
                    }
                }
            }

            // Only replets with no conflict are left here. Each one's files are copied and it is
            // registered again with the class, alias, description, layout, requests and template
            // taken from the old registry.
            for(int i = 0; i < v.size(); i++) {
                String me = (String)v.elementAt(i);
                moveFile(repletRegistry, me, root);
                // register folder and replet.
                registry.register(me,
                        repletRegistry.getRepletClass(me),
                        repletRegistry.getRepletAlias(me),
                        repletRegistry.getRepletDescription(me),
                        repletRegistry.getLayout(me),
                        repletRegistry.getInitRequest(me),
                        repletRegistry.getDefaultRequest(me));
                registry.setTemplate(me, repletRegistry.getTemplate(me));
            }
            // Saved once after all registrations rather than after each one.
            registry.save();
        }
    }

    /**
     * Copy the files of a replet from another project to the project folder,
     * keeping the folder structure.
     * For a template replet the template file is copied if it exists in root.
     * Otherwise the java and class files of the replet class are copied from
     * root.
     * @param repletRegistry the RepletRegistry
     * @param repletName the replet name
     * @param root the root of the other project. Eg.
     * <root>/fendato/sree/page/Home.java
     */
    private void moveFile(RepletRegistry repletRegistry, String repletName,
                          String root) {
        // A null template means a class-based replet. Otherwise the replet is copied as a template
        // file.
        String template = repletRegistry.getTemplate(repletName);

        String target = getProjectRoot();
        String currDir = target;
        String dirName = null;

        // if a replet is not a template.
        if(template == null) {
            String classname = repletRegistry.getRepletClass(repletName);

            // Dots become path separators, so "fendato.sree.page.Home" becomes
            // "fendato/sree/page/Home" on Unix, giving the dirName "fendato/sree/page".
            if(classname.indexOf(".") != -1) classname = classname.replace('.',
                                                             File.separatorChar);
            String classFile = File.separator + classname + ".java";
            String binaryclassFile = File.separator + classname + ".class";
            int idx = classname.lastIndexOf(File.separator);
            if(idx != -1) {
                dirName = classname.substring(0, idx);
            }

            if(dirName != null)
                target += File.separator + dirName;
            // The files are copied only when SUtil.verifyDirectory returns the target path itself.
            // Otherwise nothing is copied and nothing is logged.
            if(SUtil.verifyDirectory(target, currDir).equals(target)) {
                String source = root + classFile;
                File folder = new File(source);
                // The .java and .class files are checked on their own, so either one may be copied
                // while the other is only logged as missing.
                if(folder.exists()) {
                    source = currDir + classFile;
                    folder = new File(source);
                    copyFile(root + classFile, currDir + classFile );
                }
                else ReportLog.print(Catalog.getString("File") + " " +
                                    root + classFile +
                                    Catalog.getString(" doesn't exist!"));

                source = root + binaryclassFile;
                folder = new File(source);
                if(folder.exists()) {
                    source = currDir + binaryclassFile;
                    folder = new File(source);
                    copyFile(root + binaryclassFile, currDir + binaryclassFile);
                }
                else ReportLog.print(Catalog.getString("File") + " " +
                                root + binaryclassFile +
                                Catalog.getString(" doesn't exist!"));
            }
        }
        else {
            // if a replet is a template.
            if(template.indexOf("/") != -1)
                template = template.replace('/', File.separatorChar);
            // A leading separator is ensured, so "reports/a.srt" becomes "/reports/a.srt". That
            // makes dirName "/reports", which is why it is appended to target without adding
            // another separator.
            if(!template.startsWith(File.separator))
                template = File.separator + template;

            String source = root;
            String sourceFolder = source + template;
            File testFolder = new File(sourceFolder);
            if(testFolder.exists()) {
                int cd = template.lastIndexOf(File.separator);
                if(cd != -1) {
                    dirName = template.substring(0, cd);
                }

                if(dirName != null)
                    target += dirName;
                if(SUtil.verifyDirectory(target, currDir).equals(target)) {
                    // copy srt file.
                    target = currDir + template;
                    testFolder = new File(target);
                    copyFile(root  + template, currDir + template);
                }
            }
            else ReportLog.print(Catalog.getString("File") + " " +
                                root + template +
                                Catalog.getString(" doesn't exist!"));
        }
    }

    /**
     * Copy a source file to target file.
     * @param source the String
     * @param target the String
     */
    private void copyFile(String source, String target) {
        // Any failure, such as a missing source or an unwritable target, is only logged. The
        // caller is not told that the copy failed.
        try {
            FileInputStream fin = new FileInputStream(source);
            try {
                FileOutputStream fout = new FileOutputStream(target);
                try {
                    byte[] b = new byte[4096];
                    int cnt;
                    while((cnt = fin.read(b)) > 0) fout.write(b, 0, cnt);
                }
                finally {
                    fout.close();
                }
            }
            finally {
                fin.close();
            }
        }
        catch(Exception e) {
            ReportLog.print(e.getMessage());
        }
    }

    /**
     * Accepts only regular files ending in ".srt", so a directory named "x.srt" is rejected.
     */
    FilenameFilter templateFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".srt") && new File(dir, name).isFile();
        }
    };

    /**
     * Set templates to be deployed with this project.
     */
    public void setTemplates(String[] templates) {
        this.templates = templates;
    }

    /**
     * Get templates to be deployed with this project.
     */
    public String[] getTemplates() {
        return templates;
    }

    /**
     * Get repletFiles to be deployed with this project.
     */
    public String[] getReplets() {
        // The result is never null. If reading the registry fails, the error is logged and the
        // paths collected so far are returned.
        Vector v = new Vector();

        try {
            RepletRegistry reg = RepletRegistry.getRegistry();
            Enumeration en = reg.getRepletNames(false);

            while(en.hasMoreElements()) {
                String name = (String) en.nextElement();
                // skip .srt
                if(!reg.isReplet(name)) {
                    continue;
                }

                String cls = reg.getRepletClass(name);

                // Turns a class name into a root-relative path with forward slashes, so "a.b.Home"
                // gives "/a/b/Home.class".
                v.addElement("/" + Tool.replaceAll(cls, ".", "/") + ".class");
            }
        }
        catch(Exception e) {
            SreeLog.print(e);
        }

        String[] files = new String[v.size()];
        v.copyInto(files);
        return files;
    }

    /**
     * Set classes to be deployed with this project.
     */
    public void setClasses(String[] classes) {
        this.classes = classes;
    }

    /**
     * Get classes to be deployed with this project.
     */
    public String[] getClasses() {
        return classes;
    }

    /**
     * Set serviceFiles to be deployed with this project.
     */
    public void setServiceFiles(String[] serviceFiles) {
        this.serviceFiles = serviceFiles;
    }

    /**
     * Get serviceFiles to be deployed with this project.
     */
    public String[] getServiceFiles() {
        return serviceFiles;
    }

    /**
     * Set jarFiles to be deployed with this project.
     */
    public void setJarFiles(String[] jarFiles) {
        this.jarFiles = jarFiles;
    }

    /**
     * Get jarFiles to be deployed with this project.
     */
    public String[] getJarFiles() {
        return jarFiles;
    }

    /**
     * Configure the deployment parameters.
     */
    public void configDeploy(WizardModel model) {
        String root = getProjectRoot();
        model.setSreeHome(root);
        // The replet paths below are prefixed with getSreeHome(), which was just set to the
        // project root.
        model.setRepletRoot(root);

        Vector files = new Vector();

        // add project replets
        String[] repletFiles = getReplets();
        for(int i=0; i<repletFiles.length; i++) {
            files.addElement(model.getSreeHome() + repletFiles[i]);
        }
        // add project templates
        String[] templates = getTemplates();
        for(int i=0; i<templates.length; i++) {
            String template = templates[i];

            // TemplateReplet.class is skipped even when it is listed among the templates.
            if(template.endsWith("/fendato/sree/TemplateReplet.class")) {
                continue;
            }

            files.addElement(model.getSreeHome() + template);
        }

        model.setRepletFiles(files);
    }

    /**
     * Init environment with other options.
     */
    public static void initEnv(String home) {
        // A null or empty home falls back to the current directory.
        if(home == null || home.equals("")) {
            home = ".";
        }

        try {
            // if registered, only sree.home, no need to init KeyRing
            if (home.equals(KeyRing.getKey().getHome()) &&
                !home.equals(SreeEnv.getProperty("sree.home", "."))) {
                String props = home + "/sree.properties";
                SreeEnv.init(props);
            }
            // init home, KeyRing, and SreeEnv
            else {
                SRProject.initEnv(home);

                String props = home + "/sree.properties";
                SreeEnv.init(props);
            }
        }
        catch (IOException ex) {
            SreeLog.print(ex);
        }
    }

    private RepletRegistry registry;
    private String[] jarFiles;
    private String[] serviceFiles;
    private String[] classes;
    private String[] templates;
}
