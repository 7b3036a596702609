package fendato.sree.design;

import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.design.TreeModel2;
import fendato.report.internal.ElementIterator;
import fendato.sree.RepletEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.sree.ViewsheetEntry;
import fendato.sree.internal.SUtil;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.gui.DesignEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * RegistryInfo represents the report registry tree model.
 */
public class RegistryInfo implements TreeModel2 {
    /**
     * Preview report.
     */
    static final String PREVIEW_REPORT = "__ANALYTIC_REPORT__";

    /**
     * Get the registry info of the report engine. The return must not be built-in
     * engine if the replet repository is in remote client.
     */
    public static RegistryInfo getRegistryInfo() {
        // The local registry is used outside design time, and at design time unless
        // team.resource.local is set to something other than "true"; a missing property counts as
        // local.
        boolean local = !ReportEnv.isDesignTime() ||
            "true".equals(DesignEnv.getProperty("team.resource.local", "true"));

        if(local) {
            return new RegistryInfo();
        }

        // Remote settings fall back to a localhost server and the admin account; the default
        // password goes through Tool.hashPassword before it is handed on.
        String url = DesignEnv.getProperty(
            "team.remote.url", "http://localhost:8080/sree/team");
        String user = DesignEnv.getProperty("team.remote.user", "admin");
        String pass = DesignEnv.getProperty("team.remote.pass",
            Tool.hashPassword("admin"));

        return new RemoteRegistryInfo(url, user, pass);
    }

    /**
     * Construct a registry info model.
     */
    public RegistryInfo() {
        // Listeners and cache start empty; the engine stays null until setRepletRepository, and
        // until then every folder lists no children.
        listeners = new ArrayList();
        cache = new HashMap();
    }

    /**
     * Restart the registry.
     */
    public void restart() {
        // Clears the shared registry, then disposes the asset repository only if one is already
        // present; nothing is reloaded here.
        RepletRegistry.clear();

        AssetRepository repository = AssetUtil.getAssetRepository(false);

        if(repository != null) {
            repository.dispose();
        }
    }

    /**
     * Replace report engine.
     * @param engine report engine.
     */
    public void setRepletRepository(RepletRepository engine) {
        this.engine = engine;
    }

    /**
     * Get report engine.
     * @return report engine.
     */
    public RepletRepository getRepletRepository() {
        return engine;
    }

    /**
     * Set the current report sheet. It is used to display the report
     * in the Current Repletts tree pane.
     */
    public void setCurrentReport(ReportSheet report) {
        this.report = report;
        // Changing the report drops the cached Target listing and tells listeners to rebuild from
        // the Target folder.
        fireEvent();
    }

    /**
     * Get the current report sheet.
     */
    public ReportSheet getCurrentReport() {
        return report;
    }

    /**
     * Get the root of the tree.
     */
    @Override
    public Object getRoot() {
        // A new root object is built on every call, so tree lookups rely on RepositoryEntry.equals
        // rather than identity.
        return new RepletFolderEntry("/");
    }

    /**
     * Get the child of a tree node.
     * @param parent parent tree node.
     * @param idx index of the child.
     */
    @Override
    public Object getChild(Object parent, int idx) {
        // Children are re-read through getRepositoryEntries on every call; its per-path cache
        // keeps repeated calls from querying the engine.
        RepositoryEntry[] list = getRepositoryEntries(((RepositoryEntry)
                                                          parent).getPath());

        // An index at or past the end yields null instead of throwing.
        return list.length == 0 || list.length <= idx ? null : list[idx];
    }

    /**
     * Get count of children of a tree node.
     */
    @Override
    public int getChildCount(Object parent) {
        return getRepositoryEntries(((RepositoryEntry) parent).getPath()).length;
    }

    /**
     * Check if is leaf node.
     */
    @Override
    public boolean isLeaf(Object node) {
        return (!((RepositoryEntry) node).isFolder());
    }

    /**
     * Get the index of child in the parent node.
     * @param parent the parent.
     * @param children the child node.
     * @return index, -1 if the child does not belong to the parent.
     */
    @Override
    public int getIndexOfChild(Object parent, Object children) {
        RepositoryEntry[] list = getRepositoryEntries(((RepositoryEntry)
                                                          parent).getPath());

        for(int i = 0; i < list.length; i++) {
            // Matching uses equals, so a freshly built entry equal to a listed one is still found.
            if(list[i].equals(children)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get the icon path of a tree node.
     * @param node node in the tree.
     * @return icon file path.
     */
    @Override
    public String getIconPath(Object node) {
        if(node instanceof RepletEntry) {
            // Paths starting with "#" are element targets listed under the Target folder and get
            // the element map icon.
            return getPath(node).startsWith("#") ?
                "/fendato/report/design/images/elemmap.gif" :
                "/fendato/fl/images/report.gif";
        }
        else if(node instanceof ViewsheetEntry) {
            return "/fendato/sree/web/images/viewsheet.gif";
        }

        return null;
    }

    /**
     * Get the description string of a tree node.
     * @param node node in the tree.
     * @return optional string to be displayed by the tree node.
     */
    @Override
    public String getDescription(Object node) {
        if(node instanceof RepletEntry) {
            return ((RepletEntry) node).getDescription();
        }
        else if(node instanceof ViewsheetEntry) {
            return ((ViewsheetEntry) node).getDescription();
        }

        return null;
    }

    /**
     * Get the name to be displayed by the tree node.
     */
    @Override
    public String getLabel(Object node) {
        if(node instanceof RepositoryEntry) {
            return ((RepositoryEntry) node).getLabel();
        }

        return null;
    }

    /**
     * Get fully qualified path of a repository object.
     */
    @Override
    public String getPath(Object node) {
        if(node instanceof RepositoryEntry) {
            return ((RepositoryEntry) node).getPath();
        }

        return null;
    }

    /**
     * Get link type of a repository object.
     */
    @Override
    public int getLinkType(Object node) {
        // getTreePath treats link type 0 as a report and any other value as a viewsheet.
        if(node instanceof RepletEntry) {
            return 0;
        }
        else if(node instanceof ViewsheetEntry) {
            return 8;
        }

        return -1;
    }

    /**
     * Get tree node path from path name.
     * @param name fully qualified name
     * @param linkType link type of the tree node.
     */
    @Override
    public TreePath getTreePath(String name, int linkType) {
        String identifier = null;

        // For non-report links the full name is kept as the identifier and only the text after the
        // last "^" is used as the path; with no "^" lastIndexOf gives -1, so the whole name is
        // kept.
        if(linkType != 0) {
            identifier = name;
            name = name.substring(name.lastIndexOf("^") + 1);
        }

        String[] arr = Tool.split(name, "/");
        // A single segment starting with "#" maps to root, Target folder, entry; "#x/y" is not
        // treated as a target.
        boolean target = arr.length == 1 && name.startsWith("#");
        Object[] nodes = new Object[target ? 3 : (arr.length + 1)];
        nodes[0] = getRoot();

        if(target) { // target element
            nodes[1] = new RepletFolderEntry(this.target);
            nodes[2] = new RepletEntry(name);

            return new TreePath(nodes);
        }

        StringBuffer buf = new StringBuffer();

        // Each leading segment becomes a folder holding its cumulative path, e.g. "a/b/c" gives
        // folders "a" and "a/b" and the leaf "a/b/c".
        for(int i = 0; i < arr.length - 1; i++) {
            if(buf.length() > 0) {
                buf.append("/");
            }

            buf.append(arr[i]);
            nodes[i + 1] = new RepletFolderEntry(buf.toString());
        }

        if(buf.length() > 0) {
            buf.append("/");
        }

        buf.append(arr[arr.length - 1]);

        if(linkType == 0) {
            nodes[nodes.length - 1] = new RepletEntry(buf.toString());
        }
        else {
            ViewsheetEntry path0 = new ViewsheetEntry(buf.toString());
            nodes[nodes.length - 1] = path0;
            path0.setIdentifier(identifier);
        }

        return new TreePath(nodes);
    }

    /**
     * Get all report folders.
     * @return report folders.
     */
    public String[] getRepletFolders() {
        try {
            // Any failure is logged and turned into an empty array; on success the folders come
            // back sorted.
            String[] res = RepletRegistry.getRegistry().getAllFolders(true);

            Arrays.sort(res);

            return res;
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            return new String[0];
        }
    }

    /**
     * Add a tree model listener to this tree.
     * @param l the tree model listener to be receive tree model events.
     */
    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // A listener already registered is not added twice, so it gets each event once.
        if(!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Remove a tree model listener from this tree.
     * @param l the tree model listener to be removed.
     */
    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * This sets the item identified by path to value. If newValue signifies
     * a truly new value the model should post a treeNodesChanged event.
     * @param path path to the node that was changed.
     * @param newValue value to set item to
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // should not be called
        throw new RuntimeException("Unsupported method is called!");
    }

    /**
     * Fire a model changed events.
     */
    private void fireEvent() {
        // Only the Target and root listings are evicted; other cached folders are kept.
        cache.remove(target);
        cache.remove("/");

        // The event path is root then Target folder, the same nodes getTreePath builds for target
        // entries.
        TreeModelEvent event = new TreeModelEvent(this,
            new Object[] {
                new RepletFolderEntry("/"),
                new RepletFolderEntry(target)
            });

        for(int i = 0; i < listeners.size(); i++) {
            TreeModelListener tmp = (TreeModelListener) listeners.get(i);
            tmp.treeStructureChanged(event);
        }
    }

    /**
     * Get all the items under a folder.
     * @param path fully qualified path.
     */
    public RepositoryEntry[] getRepositoryEntries(String path) {
        // Each path is read from the engine once and the same array is returned on later calls.
        Object v = cache.get(path);

        if(v != null) {
            return (RepositoryEntry[]) v;
        }

        // Without an engine the empty result is not cached, so the folder is read again once an
        // engine is set.
        if(engine == null) {
            return new RepositoryEntry[0];
        }

        List list = new ArrayList();

        // The Target folder lists one "#"-prefixed entry per report element that has a target, in
        // iteration order; elements without a target are skipped.
        if(path.equals(target) && report != null) {
            // display target
            Enumeration enums = ElementIterator.elements(report);

            while(enums.hasMoreElements()) {
                ReportElement elem = (ReportElement) enums.nextElement();
                String target = elem.getTarget();

                if(target != null) {
                    list.add(new RepletEntry('#' + target));
                }
            }
        }
        else {
            // The root gains a Target folder first whenever a current report is set.
            if(path.equals("/") && report != null) { // add target
                list.add(new RepletFolderEntry(this.target));
            }

            int flags = 67;

            RepositoryEntry[] arr = new RepositoryEntry[0];

            // An engine failure is logged and the folder is cached as empty, or holding only the
            // Target folder at the root.
            try {
                arr = engine.getRepositoryEntries(path, KeyRing.getContextPrincipal(), null,
                                                  flags);
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
            }

            for(int i = 0; i < arr.length; i++) {
                // Snapshot viewsheets are hidden, and other entries whose path SUtil.isMyReport
                // accepts are left out.
                if(arr[i] instanceof ViewsheetEntry) {
                    if(!((ViewsheetEntry) arr[i]).isSnapshot()) {
                        list.add(arr[i]);
                    }
                }
                else if(!SUtil.isMyReport(arr[i].getPath())) {
                    list.add(arr[i]);
                }
            }
        }

        RepositoryEntry[] arr = new RepositoryEntry[list.size()];
        list.toArray(arr);
        cache.put(path, arr);

        return arr;
    }

    private RepletRepository engine;
    private ReportSheet report;
    private List listeners;
    /**
     * Name of the folder holding report element targets; it is also the cache key evicted when the
     * report changes.
     */
    private String target = "Target";
    private Map cache;
}
