/*
 * Wraps a RepletRequest as an event; two events are equal when their requests share a request
 * name, whatever their sources.
 */
package fendato.sree.event;

import fendato.sree.RepletRequest;

import java.util.EventObject;

public class RequestEvent extends EventObject {
    public RequestEvent(Object source, RepletRequest req) {
        super(source);
        this.req = req;
    }

    public RepletRequest getRepletRequest() {
        return req;
    }

    @Override
    public String toString() {
        return "RequestEvent[" + getSource() + ", " + req + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RequestEvent) {
            RequestEvent evt = (RequestEvent) obj;
            // Both requests and their names are dereferenced without a check, so none may be null.
            return req.getRequestName().equals(evt.req.getRequestName());
        }

        return false;
    }

    RepletRequest req;
}
