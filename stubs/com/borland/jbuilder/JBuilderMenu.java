/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder;

import com.borland.primetime.actions.ActionGroup;

/**
 * The groups of JBuilder's menu bar that OpenTools add to.
 */
public class JBuilderMenu {
   /** The Edit menu. */
   public static final ActionGroup GROUP_Edit = new ActionGroup("Edit");
   /** The Project menu's group of project commands. */
   public static final ActionGroup GROUP_ProjectManage = new ActionGroup("Project");
   /** The Run menu's group of run commands. */
   public static final ActionGroup GROUP_RunLaunch = new ActionGroup("Run");

   static {
      GROUP_RunLaunch.add(com.borland.jbuilder.runtime.RuntimeActionPool.ACTION_RunProject);
   }
}
