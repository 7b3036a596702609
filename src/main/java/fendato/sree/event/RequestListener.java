/*
 * Callback that receives a request event and answers with a RepletCommand.
 */
package fendato.sree.event;

import fendato.sree.RepletCommand;

import java.util.EventListener;

public interface RequestListener extends EventListener {
    public RepletCommand valueChanged(RequestEvent evt);
}
