/*
 * Fetches the registry tree's listings from a server through TeamClient requests instead of the
 * local registry, and puts the current report's target elements on top the way the parent model
 * does. getRepositoryEntries and getRepletFolders both go through getList, which sends a named
 * registry request, parses the XML reply and returns a Vector of entry objects and folder name
 * strings. Nothing is cached here, so each tree query makes a fresh server round trip using the
 * credentials given to the constructor.
 */
package fendato.sree.design;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.ElementIterator;
import fendato.sree.RepletEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.util.Tool;
import fendato.util.team.TeamClient;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RemoteRegistryInfo can be used to get remote registry info.
 */
class RemoteRegistryInfo extends RegistryInfo {
    /**
     * Construct a remote registry info.
     */
    public RemoteRegistryInfo(String url, String userId, String password) {
        this.url = url;
        this.user = userId;
        this.pass = password;
    }

    /**
     * Restart the engine.
     */
    @Override
    public void restart() {
        // do nothing, registry is running at the server side.
    }

    /**
     * Get all report folders.
     * @return report folders.
     */
    @Override
    public String[] getRepletFolders() {
        // The request carries no parameters; folder names come from the reply's item elements in
        // the server's order, without the sort the parent applies.
        Vector vec = getList("getRepletFolders", null);
        String[] res = new String[vec.size()];
        vec.toArray(res);
        return res;
    }

    /**
     * Get all the items under a folder.
     * @param path fully qualified path.
     */
    @Override
    public RepositoryEntry[] getRepositoryEntries(String path) {
        // The server is asked even for the Target pseudo-folder, so its reply for that path
        // follows the locally added target entries.
        Properties params = new Properties();
        params.setProperty("parent_path", path);

        Vector vec = getList("getRepositoryEntries", params);
        String target = "Target";

        ReportSheet report = getCurrentReport();

        // Each target is inserted at index 0, so targets end up in reverse element order ahead of
        // server entries: elements targeted A then B give [#B, #A, ...].
        if(path.equals(target) && report != null) {
            // display target
            Enumeration enums = ElementIterator.elements(report);

            while(enums.hasMoreElements()) {
                ReportElement elem = (ReportElement) enums.nextElement();
                String target0 = elem.getTarget();

                if(target0 != null) {
                    vec.add(0, new RepletEntry('#' + target0));
                }
            }
        }
        else if(path.equals("/") && report != null) { // add target
            // Only the root gets the Target folder, placed before the server's top-level entries.
            vec.add(0, new RepletFolderEntry(target));
        }

        RepositoryEntry[] arr = new RepositoryEntry[vec.size()];
        vec.toArray(arr);

        return arr;
    }

    /**
     * Returns parsed entry objects first, then item strings; on any error it logs and returns
     * whatever was gathered so far, possibly empty but never null.
     */
    private Vector getList(String type, Properties params) {
        TeamClient team = new TeamClient(url, user, pass, "registry", type,
            params);
        Vector vec = new Vector();

        // A client that failed to set up returns an empty vector without sending anything.
        if(!team.isOK()) {
            SreeLog.print("Registry error: " + team.getError(), SreeLog.ERROR);
            return vec;
        }

        try {
            PrintWriter writer = team.getWriter();
            // The body is only the XML header and an empty root; the request type and parameters
            // travel with the client built above.
            team.printXMLHeader();
            writer.println("<root/>");
            team.sendReceive();

            if(!team.isOK()) {
                SreeLog.print("Registry error: " + team.getError(), SreeLog.ERROR);
                return vec;
            }

            Document doc = Tool.parseXML(team.getInputStream());

            Element root = doc.getDocumentElement();
            NodeList entries = Tool.getChildNodesByTagName(root, "entry");

            for(int i = 0; i < entries.getLength(); i++) {
                Element elem = (Element) entries.item(i);
                String cls = Tool.getAttribute(elem, "class");
                // Loaded without running static initializers; the check below logs and skips any
                // class that is not a repository entry.
                Class entryClass = Class.forName(cls, false,
                    RemoteRegistryInfo.class.getClassLoader());

                if(!RepositoryEntry.class.isAssignableFrom(entryClass)) {
                    SreeLog.print("Registry error: unexpected entry class " +
                        cls, SreeLog.ERROR);
                    continue;
                }

                // An entry without a no-argument constructor (RepletEntry) is made from a path,
                // which parseXML then reads; a failure here ends the loop and keeps only the
                // entries already read.
                RepositoryEntry entry;

                try {
                    entry = (RepositoryEntry) entryClass.getConstructor().newInstance();
                }
                catch(NoSuchMethodException ex) {
                    entry = (RepositoryEntry) entryClass.getConstructor(String.class).
                        newInstance(new Object[] {null});
                }

                entry.parseXML(elem);
                vec.add(entry);
            }

            // Items are plain text values, appended after all entries.
            NodeList items = Tool.getChildNodesByTagName(root, "item");

            for(int i = 0; i < items.getLength(); i++) {
                Element elem = (Element) items.item(i);
                String folder = Tool.getValue(elem);
                vec.add(folder);
            }
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
        finally {
            // Reached on every path through the try, including parse failures.
            team.close();
        }

        return vec;
    }

    private String url;
    private String user;
    private String pass;
}
