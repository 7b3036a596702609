/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder;

import com.borland.jbuilder.runtime.RuntimeActionPool;
import com.borland.primetime.actions.ActionGroup;

/**
 * The groups of JBuilder's toolbar that OpenTools add to.
 */
public class JBuilderToolBar {
   /** The run buttons. */
   public static final ActionGroup GROUP_RunBar = new ActionGroup("Run");

   static {
      GROUP_RunBar.add(RuntimeActionPool.ACTION_RunProjectButton);
   }
}
