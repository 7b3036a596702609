/*
 * Starts an in-process servlet container built from the Tomcat ContextManager API to serve the
 * replet repository servlet and the administrator servlet from the SREE home directory. The
 * constructor reads the replet.repository.servlet property to work out the listen port, context
 * path and servlet mapping, then builds the manager, its interceptors, one context and one HTTP
 * connector. start and stop then act on that shared manager, so the constructor must run first.
 * The constructor overrides the sree.home system property while it builds the server. main parses
 * command-line options, starts the server and can open a browser at the repository or Manager URL.
 */
package fendato.sree.design.ide;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.BrowserControl;

import java.io.File;

import org.apache.tomcat.context.DefaultCMSetter;
import org.apache.tomcat.context.LoadOnStartupInterceptor;
import org.apache.tomcat.context.LoaderInterceptor;
import org.apache.tomcat.core.BaseInterceptor;
import org.apache.tomcat.core.Context;
import org.apache.tomcat.core.ContextManager;
import org.apache.tomcat.core.ServletWrapper;
import org.apache.tomcat.loader.AdaptiveServletLoader;
import org.apache.tomcat.request.AccessInterceptor;
import org.apache.tomcat.request.InvokerInterceptor;
import org.apache.tomcat.request.Jdk12Interceptor;
import org.apache.tomcat.request.SessionInterceptor;
import org.apache.tomcat.request.SimpleMapper1;
import org.apache.tomcat.request.StaticInterceptor;
import org.apache.tomcat.service.PoolTcpConnector;
import org.apache.tomcat.service.http.HttpConnectionHandler;
import org.apache.tomcat.session.StandardManager;
import org.apache.tomcat.session.StandardSessionInterceptor;

/**
 *
 * This class allows you to start up an in-JVM TC server to host one or more
 * SREE Replets.
 */
public class TomcatAdapter {

    /**
     * Built entirely in the constructor and later driven by start and stop.
     */
    private ContextManager cxtManager;

    private static final int DEFAULT_LISTEN_PORT = 8080;

    public TomcatAdapter() {
        this(null);
    }

    /**
     * Instantiates a new TomcatAdapter.
     *
     *
     * @param sreeHome the sree home directory. If null, the sree.home
     * property is used.
     */
    public TomcatAdapter(String sreeHome) {
        // The caller's sree.home is kept so it can be put back at the end; if it was null, a
        // sreeHome passed in stays set afterwards.
        String currSHOM = System.getProperty("sree.home");
        String sheHomeFromMarker;

        if(sreeHome != null) {
            System.setProperty("sree.home", sreeHome);
            sheHomeFromMarker = sreeHome;
        }
        else
            sheHomeFromMarker = SreeEnv.getProperty("sree.home");

        String repoPath;
        int listenPort = DEFAULT_LISTEN_PORT;
        String contolPath = "/replets";
        String controlSerlvetMapping = "/Replets";

        repoPath = SreeEnv.getProperty("replet.repository.servlet",
                "http://localhost:8080/replets/Replets");

        // Build replet context and path.
        try {
            int portStart = repoPath.lastIndexOf(":") + 1;
            int ctxStart = repoPath.indexOf("/", portStart);

            listenPort = Integer.parseInt(repoPath.substring(portStart, ctxStart));
            contolPath = repoPath.substring(ctxStart, repoPath.lastIndexOf("/"));
            controlSerlvetMapping = repoPath.substring(repoPath.lastIndexOf("/"));
        }
        catch (Exception ex) {
            SreeLog.print("Unable to build replet context and path.");
            // All four values are reset together, so a partly parsed URL never mixes with the
            // defaults.
            listenPort = DEFAULT_LISTEN_PORT;
            contolPath = "/replets";
            controlSerlvetMapping = "/Replets";
            repoPath = "http://localhost:8080/replets/Replets";
        }

        cxtManager = new ContextManager();
        cxtManager.setDebug(0);
        // Tomcat's work directory lives under the SREE home taken from the argument or the
        // sree.home property.
        cxtManager.setWorkDir(sheHomeFromMarker + File.separator + "work");

        // warning, we set top ClassLoader to be the parent of context loaders
        // we did so since we know the classloader can not be null.
        cxtManager.setParentClassLoader(getClass().getClassLoader());

        // define you own context interceptor
        LoaderInterceptor loi = new LoaderInterceptor();
        cxtManager.addContextInterceptor(loi);

        // add your default server name using
        DefaultCMSetter csi = new DefaultCMSetter();
        cxtManager.addContextInterceptor(csi);

        // add default load on startup setter
        LoadOnStartupInterceptor ldi = new LoadOnStartupInterceptor();
        cxtManager.addContextInterceptor(ldi);

        // add session interceptor
        SessionInterceptor sessi = new SessionInterceptor();
        cxtManager.addRequestInterceptor(sessi);

        BaseInterceptor smi = new SimpleMapper1();
        cxtManager.addRequestInterceptor(smi);
        smi.setDebug(0);

        BaseInterceptor ii = new InvokerInterceptor();
        cxtManager.addRequestInterceptor(ii);
        ii.setDebug(0);

        StaticInterceptor si = new StaticInterceptor();
        cxtManager.addRequestInterceptor(si);
        smi.setDebug(0);

        StandardSessionInterceptor ssi = new StandardSessionInterceptor();
        cxtManager.addRequestInterceptor(ssi);

        BaseInterceptor aci = new AccessInterceptor();
        cxtManager.addRequestInterceptor(aci);
        aci.setDebug(0);

        Jdk12Interceptor j12i = new Jdk12Interceptor();
        cxtManager.addRequestInterceptor(j12i);

        // Initialize the Tomcat Engine and startup the Tomcat server
        try {
            // A failed init is only logged, and construction goes on with the same manager.
            cxtManager.init();
        }
        catch (Exception e) {
            SreeLog.print(e);
        }
        //
        // Create the context...
        //
        Context ctx = new Context();

        try {
            ctx.setDebug(0);
            ctx.setContextManager(cxtManager);
            // The SREE home is served as the document base under the context path parsed from the
            // repository URL.
            ctx.setDocBase(sheHomeFromMarker);
            ctx.setPath(contolPath);
            ctx.setServletLoader(new AdaptiveServletLoader());
            // Each context's container gets a StandardManager stored as a note under the
            // "tomcat.standardManager" id.
            ctx.getContainer().setNote(cxtManager.getNoteId(1,
                    "tomcat.standardManager"), new StandardManager());

            ServletWrapper servletWrapper;
            // Map repository servlet.
            servletWrapper = new ServletWrapper();
            // The repository servlet is mapped at the last path segment of the repository URL, so
            // context path plus mapping reproduce that URL on this server.
            servletWrapper.setServletName("Replets");
            servletWrapper.setServletClass("fendato.sree.web.ServletRepository");
            servletWrapper.addInitParam("sree.home", sheHomeFromMarker);
            ctx.addServlet(servletWrapper);
            ctx.addServletMapping(controlSerlvetMapping, "Replets");

            // Map administrator servlet.
            servletWrapper = new ServletWrapper();
            // The Manager servlet sits in the same context at "/Manager"; main's -em option relies
            // on this by swapping the URL's last segment for "Manager".
            servletWrapper.setServletName("Manager");
            servletWrapper.setServletClass("fendato.sree.adm.AdmServlet");
            servletWrapper.addInitParam("sree.home", sheHomeFromMarker);
            ctx.addServlet(servletWrapper);
            ctx.addServletMapping("/Manager", "Manager");
        }
        catch (Exception e) {
            SreeLog.print(e);
        }

        PoolTcpConnector s = new PoolTcpConnector();

        s.setServer(cxtManager);

        // configure the created wrapper
        s.setDebug(0);
        // The connector listens on the port parsed from the repository URL, or on 8080 if parsing
        // failed.
        s.setAttribute("vhost_port", new Integer(listenPort));
        // now we specify this method in order to use http connections
        s.setTcpConnectionHandler(new HttpConnectionHandler());
        cxtManager.addServerConnector(s);

        try {
            // The context is added after the connector, and a failure here is only logged.
            cxtManager.addContext(ctx);
        }
        catch (Exception e) {
            SreeLog.print(e);
        }

        // This restores the caller's value only when one existed before construction began.
        if (currSHOM != null)
            System.setProperty("sree.home", currSHOM);
    }

    /**
     * Starts the underlying TC server.
     */
    public void start() throws Exception {
        // Start the server.
        cxtManager.start();
    }

    /**
     * Stops the underlying TC Server.
     */
    public void stop() throws Exception {
        // stop halts request handling and shutdown then releases the manager's resources, so the
        // adapter is not meant to be restarted afterwards.
        cxtManager.stop();
        cxtManager.shutdown();
    }

    /**
     * <P>The main method allows this class to be run from a command line. The
     * SREE home directory, a browser start command, automatic browser launch
     * and opening the manager page can be passed as optional arguments.</P>
     *
     * <P>Sample: java TomcatAdapter -home c:/sree -autolaunch
     * </P>
     *
     */
    public static void main(String args[]) {

        String sreeHome = null;
        String startCmd = null;
        boolean configAdmin = false;
        boolean autoLaunch = false;

        try {

            // "-home" and "-browser" take the next argument. If it is missing, the array index
            // exception is caught like an unknown option, and the usage text is printed before
            // exiting with -1.
            for (int i = 0; i < args.length; i++) {

                String argString = args[i];

                if (argString.equals("-home")) {
                    sreeHome = args[++i];
                }
                else if (argString.equals("-browser")) {
                    startCmd = args[++i];
                }
                else if (argString.equals("-autolaunch")) {
                    autoLaunch = true;
                }
                else if (argString.equals("-em")) {
                    configAdmin = true;
                }
                else {
                    throw new Exception("Unrecognized option: " + argString);
                }

            }

        }
        catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.err.println("Usage:");
            System.err.println(USAGE_MESSAGE);
            System.exit(-1);
        }

        // The home is set before construction, so the value the constructor saves and restores is
        // this one, and it stays in effect afterwards.
        if (sreeHome != null)
            System.setProperty("sree.home", sreeHome);

        TomcatAdapter ta = new TomcatAdapter(sreeHome);

        try {
            ta.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }


        String browseURL = SreeEnv.getProperty("replet.repository.servlet",
                "http://localhost:8080/replets/Replets");

        if (configAdmin) {
            browseURL = browseURL.substring(0, browseURL.lastIndexOf("/") + 1) +
                "Manager";
        }

        // An explicit browser command wins over -autolaunch. The command is run as the command
        // text, a space and the URL, and a failure to launch is printed but leaves the server
        // running.
        if (startCmd != null) {

            try {
                String cmd = startCmd + " " + browseURL;

                Runtime.getRuntime().exec(cmd);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        else if (autoLaunch) {
            try {
                BrowserControl.displayURL(browseURL);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * This text is shown after any bad option, together with the error message.
     */
    private static final String USAGE_MESSAGE = "TomcatAdapter [-home " +
            "{sree home directory}] [-browser {browser start command} | -autolaunch]" +
            "[-em] ";
}
