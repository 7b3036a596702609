/*
 * Callback that receives menu events and answers with a RepletCommand.
 */
package fendato.sree.event;

import fendato.sree.RepletCommand;

import java.util.EventListener;

public interface RepletMenuListener extends EventListener {
    public RepletCommand valueChanged(RepletMenuEvent evt);
}
