package fendato.sree.web.dashboard;

/**
 * This interface indicates the implementing class needs to be ported to
 * the deployed version.
 *
 */
public interface VersionPortable {
   /**
    * Port the dashboard from version to the latest version.
    * @param version the version to port from.
    */
   public void port(String version) throws Exception;
 }
