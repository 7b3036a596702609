/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.session;

/**
 * The session manager of a context; the embedded Tomcat 5.0 makes its own.
 */
public class StandardManager {
}
