package fendato.uql.util;

import java.security.Principal;

/**
 * XQuotaManager keeps the disk quota of each user: how much a user may store
 * and how much is in use.
 */
public interface XQuotaManager {
   /**
    * Check if the disk usage of a user can grow by a value without passing
    * the user's quota.
    */
   public boolean canIncreaseUsage(Principal principal, long value);

   /**
    * Increase the disk usage of a user.
    * @return false if the quota would be passed and the usage is unchanged.
    */
   public boolean increaseUsage(Principal principal, long value);

   /**
    * Decrease the disk usage of a user after files are removed.
    */
   public void decreaseUsage(Principal principal, long value);

   /**
    * Get the disk usage of a user.
    */
   public long getUsage(Principal principal);

   /**
    * Get the disk quota of a user.
    */
   public long getQuota(Principal principal);
}
