package fendato.sree.web;

/**
 * A server of a cluster as the LoadBalancer sees it: its name (the URL it
 * is reached at), its status ("up" or "down") and the load it last reported.
 */
class ServerNode {
   /**
    * Create a server node.
    * @param name the server name.
    * @param status "up" or "down".
    */
   ServerNode(String name, String status) {
      this.name = name;
      this.status = status;
   }

   /**
    * Get the server name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the status, "up" or "down".
    */
   public String getStatus() {
      return status;
   }

   /**
    * Set the status, "up" or "down".
    */
   public void setStatus(String status) {
      this.status = status;
   }

   /**
    * Get the load the server last reported.
    */
   public float getLoadTime() {
      return loadTime;
   }

   /**
    * Set the load the server reported.
    */
   public void setLoadTime(float loadTime) {
      this.loadTime = loadTime;
   }

   public String toString() {
      return name + "(" + status + "," + loadTime + ")";
   }

   private String name;
   private String status;
   private float loadTime = 0;
}
