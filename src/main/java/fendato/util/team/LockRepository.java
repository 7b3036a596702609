package fendato.util.team;

import fendato.report.ReportEnv;
import fendato.util.TimedQueue;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.gui.DesignEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A lock repository serves one resource type. Center builds one per type name below and keys its
 * map by that name.
 */
public interface LockRepository extends XMLSerializable {
   public static final String QUERY = "query";
   public static final String FOLDER = "folder";
   public static final String DATASOURCE = "datasource";
   public static final String LOGICALMODEL = "logicalmodel";
   public static final String PARTITION = "partition";
   public static final String VPM = "vpm";
   public static final String DOMAIN = "domain";
   public static final String SCRIPT_FUNCTION = "scriptfunction";
   public static final String BEAN = "bean";
   public static final String PARAMETER_SHEET = "parameter_sheet";
   public static final String META_TEMPLATE = "meta_template";
   public static final String TABLE_STYLE = "table_style";
   public static final String ASSET = "asset";
   public static final String VIRTUAL = "virtual";

   /**
    * Get the type that this lock repository handles.
    */
   public String getType();

   /**
    * Get the expired period in millisecond. If a lock do not receive the
    * heartbeat message after the expired time elapsed, the lock will be
    * removed.
    */
   public long getExpired();

   /**
    * Get the retry time period in millisecond. When the lock request failed,
    * the system will retry the same request again after the retry period
    * elapsed.
    */
   public long getRetry();

   /**
    * Get the last modified time in millisecond.
    */
   public long lastModified();

   /**
    * Get the lock on the specified item. It may return null if it's released.
    */
   public Lock getLock(String type, String path);

   /**
    * Get all the locks of the specified type. Returns all the locks of
    * the specified type if type is null. It may return empty array if it's no lock.
    */
   public Lock[] getLocks(String type);

   /**
    * Get the locks of the specified type owned by the specified user at the
    * specified computer. Returns all the locks of the specified type if type
    * is null, or all the locks of all the types if both type and name are null.
    */
   public Lock[] getLocks(String type, String addr, String user);

   /**
    * Lock the specified item for the specified user at the specified computer.
    */
   public Lock lock(String type, String path, String addr, String user);

   /**
    * Lock the specified item for the specified user at the specified computer.
    * It will wait for maximum wait amount of time if the resource is locked.
    * Set the wait to negative value means wait without limits. A wait value
    * of 0 means don't wait at all. The caller thread may block as long as the wait
    * period.
    */
   public Lock lock(String type, String path, String addr, String user, long wait);

   /**
    * Lock the specified item with the specified request. It will wait for
    * maximum wait amount of time if the resource is locked. Set the wait
    * to negative value means wait without limits. A wait value of 0 means
    * don't wait at all.
    */
   public Lock lock(LockRequest request);

   /**
    * Lock the specified item with the specified request. It will wait for
    * maximum wait amount of time if any of the resources is locked. Set the
    * wait to negative value means wait without limits.
    * @return the corresponding lock for each request. It may contain null
    * or empty array if all the resources are locked or not found.
    */
   public Lock[] lock(LockRequest[] requests);

   /**
    * Unlock the specified item using the specified key.
    */
   public boolean unlock(String type, String path, String addr, String user);

   /**
    * Unlock the specified lock. If this lock is already released, such as
    * in the case of expiration, the lock request will be ignored.
    */
   public boolean unlock(Lock lock);

   /**
    * Unlock the specified locks.
    */
   public boolean unlock(Lock[] locks);

   /**
    * Refresh the locks so they do not expire.
    */
   public void heartbeat(String type, String addr, String user);

   /**
    * Refresh the locks of the specifed type of resource. Refresh all the
    * locks if type is null.
    */
   public void refresh(String type);

   /**
    * Add an lock change listener.
    */
   public void addLockChangeListener(LockChangeListener l);

   /**
    * Remove an lock change listener.
    */
   public void removeLockChangeListener(LockChangeListener l);

   /**
    * Lock repository center.
    */
   public static class Center {
      /**
       * Initialize the system.
       */
      public static synchronized void init() {
         // Later calls return at once, so the configuration below is read only once per init/clear
         // cycle.
         if(inited) {
            return;
         }

         map = new Hashtable();
         // Virtual mode applies only at design time, and only when team.turn.off is exactly
         // "true". In that mode every type gets a VirtualLockRepository.
         virtual = ReportEnv.isDesignTime() && "true".equals(
            DesignEnv.getProperty("team.turn.off", "false"));
         // Outside design time the repository is always local. At design time it is local unless
         // team.resource.local is set to something other than "true".
         boolean local = !ReportEnv.isDesignTime() ||
            "true".equals(DesignEnv.getProperty("team.resource.local", "true"));

         // initialize lock repositories
         LockRepositoryType[] types = LockRepositoryType.getTypes();

         if(virtual) {
            for(int i = 0; i < types.length; i++) {
               VirtualLockRepository repos = new VirtualLockRepository(
                  types[i].name);
               map.put(types[i].name, repos);
            }
         }
         else if(local) {
            // Both periods are milliseconds. By default a lock expires after 60000 ms without a
            // heartbeat, and a failed request is retried after 1000 ms. A non-numeric value makes
            // Long.parseLong throw before inited is set, so the next accessor call runs init
            // again.
            String expiredstr = ReportEnv.getProperty(
               "team.expire.period", "60000");
            String retrystr = ReportEnv.getProperty(
               "team.retry.period", "1000");
            // All local repositories share one lock directory under the home found by getHome.
            File file = new File(getHome() + File.separator + "lock");
            long expired = Long.parseLong(expiredstr);
            long retry = Long.parseLong(retrystr);

            for(int i = 0; i < types.length; i++) {
               // The VIRTUAL type always gets a VirtualLockRepository, in local and remote mode
               // alike.
               if(types[i].name.equals(VIRTUAL)) {
                  VirtualLockRepository repos = new VirtualLockRepository(
                     types[i].name);
                  map.put(types[i].name, repos);
               }
               else {
                  LocalLockRepository repos = new LocalLockRepository(
                     file, types[i].name, expired, retry);
                  // Case sensitivity comes from the type table, where every type is registered as
                  // sensitive.
                  repos.setCaseSensitive(types[i].sensitive);
                  map.put(types[i].name, repos);
               }
            }
         }
         else {
            // initialize lock repositories
            String url = DesignEnv.getProperty(
               "team.remote.url", "http://localhost:8080/sree/team");
            String user = DesignEnv.getProperty("team.remote.user", "admin");
            String pass = DesignEnv.getProperty("team.remote.pass",
               Tool.hashPassword("admin"));

            for(int i = 0; i < types.length; i++) {
               if(types[i].name.equals(VIRTUAL)) {
                  VirtualLockRepository repos = new VirtualLockRepository(
                     types[i].name);
                  map.put(types[i].name, repos);
               }
               else {
                  RemoteLockRepository repos = new RemoteLockRepository(
                     types[i].name, url, user, pass);
                  map.put(types[i].name, repos);
               }
            }
         }

         // Heartbeats run only at design time and only outside virtual mode. With the defaults,
         // 8000 ms against a 60000 ms expiry, about seven beats fall inside one expiry period, so
         // a single missed beat does not let the locks expire.
         if(!virtual && ReportEnv.isDesignTime()) {
            // initialize heartbeat timer task
            int hp = Integer.parseInt(DesignEnv.getProperty(
               "team.heartbeat.period", "8000"));
            runnable = new TimedQueue.TimedRunnable(hp) {
               public void run() {
                  Iterator iter = map.values().iterator();
                  // The address and user are read once per tick and sent to every repository for
                  // that repository's own type.
                  String[] addruser = TeamUtil.getAddrUser();

                  while(iter.hasNext()) {
                     LockRepository lockRepo = (LockRepository) iter.next();
                     lockRepo.heartbeat(lockRepo.getType(), addruser[0], addruser[1]);
                  }
               }

               @Override
               public boolean isRecurring() {
                  // Recurring, so the queue runs it every hp ms until clear removes it.
                  return true;
               }
            };
            TimedQueue.add(runnable);
            inited = true;
         }
         else {
            // Without a timer, runnable stays null, and clear then skips TimedQueue.remove.
            inited = true;
         }
      }

      /**
       * Clear the static resource (timer).
       */
      public static synchronized void clear() {
         if(!inited) {
            return;
         }

         if(runnable != null) {
            TimedQueue.remove(runnable);
            map = null;
         }

         // Resetting inited lets the next accessor call run init again and rebuild the
         // repositories.
         runnable = null;
         inited = false;
      }

      /**
       * Check if running in virtual mode.
       */
      public static synchronized boolean isVirtual() {
         init();
         return virtual;
      }

      /**
       * Get all the repositories.
       */
      public static synchronized Map getRepositoryMap() {
         // Every accessor calls init first, so the first lookup builds the repositories.
         init();
         return map;
      }

      /**
       * Get the lock repository for the specified type.
       */
      public static synchronized LockRepository getRepository(String type) {
         init();
         // Returns null for a type that was not registered. A null type makes Hashtable.get throw
         // NullPointerException.
         return (LockRepository) map.get(type);
      }

      private static String getHome() {
         // The home is looked up in this order: sree.home, uql.home, adm.home, then the JVM's
         // user.home.
         String home = ReportEnv.getProperty("sree.home");

         if(home == null) {
            home = ReportEnv.getProperty("uql.home");
         }

         if(home == null) {
            home = ReportEnv.getProperty("adm.home");
         }

         if(home == null) {
            home = System.getProperty("user.home");
         }

         return home;
      }

      /**
       * Repository type holder.
       */
      private static class LockRepositoryType {
         public static LockRepositoryType[] getTypes() {
            // The table is built lazily and cached. It is called only from the synchronized init.
            if(types == null) {
               List tlist = new ArrayList();
               tlist.add(new LockRepositoryType(QUERY, true));
               tlist.add(new LockRepositoryType(FOLDER, true));
               tlist.add(new LockRepositoryType(DATASOURCE, true));
               tlist.add(new LockRepositoryType(LOGICALMODEL, true));
               tlist.add(new LockRepositoryType(PARTITION, true));
               tlist.add(new LockRepositoryType(VPM, true));
               tlist.add(new LockRepositoryType(DOMAIN, true));
               tlist.add(new LockRepositoryType(SCRIPT_FUNCTION, true));
               tlist.add(new LockRepositoryType(BEAN, true));
               tlist.add(new LockRepositoryType(PARAMETER_SHEET, true));
               tlist.add(new LockRepositoryType(META_TEMPLATE, true));
               tlist.add(new LockRepositoryType(TABLE_STYLE, true));
               tlist.add(new LockRepositoryType(ASSET, true));
               tlist.add(new LockRepositoryType(VIRTUAL, true));
               types = new LockRepositoryType[tlist.size()];
               tlist.toArray(types);
            }

            return types;
         }

         public String name;
         public boolean sensitive;
         private static LockRepositoryType[] types;

         public LockRepositoryType(String name, boolean sensitive) {
            this.name = name;
            this.sensitive = sensitive;
         }
      };

      private static TimedQueue.TimedRunnable runnable;
      private static Hashtable map;
      private static boolean inited;
      private static boolean virtual;
   }
}
