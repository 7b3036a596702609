/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.request;

import org.apache.tomcat.core.BaseInterceptor;

/**
 * An interceptor the embedded Tomcat 5.0 has built in.
 */
public class Jdk12Interceptor extends BaseInterceptor {
}
