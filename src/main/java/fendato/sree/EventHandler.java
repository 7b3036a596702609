package fendato.sree;

import fendato.report.TableFilter;
import fendato.report.event.SelectionEvent;
import fendato.sree.event.MouseClickEvent;
import fendato.sree.event.MouseEntryEvent;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;

import java.awt.Point;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Container of mapping between event objects and event actions.
 * A given event object may trigger multiple event actions, and an
 * event action may be activated by multiple event objects.
 */
public class EventHandler implements java.io.Serializable {
    public EventHandler() {
        super();
    }

    /**
     * Create an event handler based on another handler.
     */
    public EventHandler(EventHandler base) {
        super();

        this.base = base;
    }

    /**
     * Get the command corresponding to an event.
     */
    public RepletCommand getCommand(EventObject evt) {
        // Holds a fallback: a matching command with no element id, used only when no
        // element-specific command matches. If several qualify, the last one in the list wins.
        EventAction action = null;

        for(int i = 0; i < cmds.size(); i++) {
            EventAction on = (EventAction) cmds.elementAt(i);

            // The first match in list order that is not a fallback is returned at once. Because
            // replacing a command keeps its index, redefining one never changes its priority.
            if(on.match(evt)) {
                // a command without an element id is only kept as a fallback,
                // so a command bound to the element takes precedence
                if(evt instanceof MouseClickEvent) {
                    MouseClickEvent mevt = (MouseClickEvent) evt;

                    // Only popup-trigger clicks on an element fall back this way. A plain click
                    // returns the first matching command even if it has no element id.
                    if(mevt.getElementID() != null && mevt.isPopupTrigger() &&
                        ((MouseClickEvent) on.event).getElementID() == null) {
                        action = on;
                        continue;
                    }
                }
                else if(evt instanceof RepletMenuEvent && ((RepletMenuEvent) evt).getElementID() != null &&
                        ((RepletMenuEvent) on.event).getElementID() == null) {
                    action = on;
                    continue;
                }

                if(evt instanceof RequestEvent) {
                    // Copies the incoming request onto the stored command object itself, so the
                    // same command instance carries the latest request into later calls too.
                    on.command.setRepletRequest(((RequestEvent) evt).getRepletRequest());
                }

                return on.command;
            }
        }

        // A fallback from this handler still outranks any command from the base handler.
        if(action != null) {
            return action.command;
        }

        // base events have the lowest priority, so only use them
        // if we don't already have one
        return base != null ? base.getCommand(evt) : null;
    }

    /**
     * Get current action count.
     */
    public int getActionCount() {
        return cmds.size();
    }

    /**
     * Get an enumeration of event actions.
     */
    public Enumeration getEventActions() {
        // Lists this handler's actions first, then the base handler's, repeating through any chain
        // of bases.
        if(base == null) {
            return cmds.elements();
        }
        else {
            return new Enumeration() {
                    public boolean hasMoreElements() {
                        // Skips past exhausted enumerations by moving idx forward. nextElement
                        // reads only eas[idx], so hasMoreElements must be called before each
                        // nextElement.
                        if(idx < eas.length) {
                            boolean r = eas[idx].hasMoreElements();

                            if(!r) {
                                idx++;
                                return hasMoreElements();
                            }

                            return r;
                        }

                        return false;
                    }

                    public Object nextElement() {
                        return eas[idx].nextElement();
                    }

                    int idx = 0;
                    Enumeration eas[] = new Enumeration[] {
                        cmds.elements(), base.getEventActions()
                    };
                };
        }
    }

    /**
     * Get the event action location for box events.
     */
    public Point getEventLocation(EventObject evt) {
        Point item = null;
        String eid = null;

        if(evt instanceof MouseClickEvent) {
            item = ((MouseClickEvent) evt).getItem();
            eid = ((MouseClickEvent) evt).getElementID();
        }
        else if(evt instanceof MouseEntryEvent) {
            item = ((MouseEntryEvent) evt).getItem();
            eid = ((MouseEntryEvent) evt).getElementID();
        }
        else if(evt instanceof RepletMenuEvent) {
            item = ((RepletMenuEvent) evt).getItem();
            eid = ((RepletMenuEvent) evt).getElementID();
        }
        else if(evt instanceof SelectionEvent) {
            try {
                // Only Point items are used. For any other item the cast throws before item or eid
                // is set, so the method returns null.
                item = (Point) ((SelectionEvent) evt).getItem();
                eid = ((SelectionEvent) evt).getElementID();
            }
            catch(ClassCastException ex) {
                // ignore, only want table selection
            }
        }

        // Negative rows are never remapped. The key is the element id joined with the row, e.g.
        // "t1" and row 7 give "t1" + 7 = "t17". Rows missing from rowmap keep their position.
        if(item != null && item.y >= 0) {
            Integer row = (Integer) rowmap.get(eid + item.y);

            if(row != null) {
                item = new Point(item.x, row.intValue());
            }
        }

        return item;
    }

    /**
     * Remove all commands.
     */
    public void removeAll() {
        cmds.removeAllElements();
        cmdmap.clear();
        // Clears only this handler's bits. getEventMask still adds the base handler's mask.
        mask = 0;
    }

    /**
     * Get the current event mask. The event mask is based on
     * the kind of event objects our actions respond to.
     */
    public final int getEventMask() {
        return mask | ((base == null) ? 0 : base.getEventMask());
    }

    /**
     * Add a replet menu event.
     */
    public void addRepletMenuCommand(String label, RepletCommand command) {
        // Repeating a key replaces the command in the same slot and keeps its position in cmds.
        // The map keys share one table, so each kind uses its own prefix.
        Integer idx = (Integer) cmdmap.get("menu-" + label);

        if(idx == null) {
            // A new key gets the next free index, which makes addElement append.
            idx = new Integer(cmds.size());
            cmdmap.put("menu-" + label, idx);
        }

        addElement(
            new EventAction(
    		    new RepletMenuEvent("", null, null, label),
    			command),
    		    idx);
    }

    /**
     * Add a replet menu event.
     */
    public void addRepletMenuCommand(String elemid, Point item, String label,
                                     RepletCommand command) {
        Integer idx = (Integer) cmdmap.get("menu-" + elemid + label + item);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("menu-" + elemid + label + item, idx);
        }

        addElement(
            new EventAction(
    		    new RepletMenuEvent("", elemid, item, label),
    			command),
    		    idx);
    }

    /**
     * Add a form link command.
     */
    public void addFormLink(String formlabel, String link) {
        Integer idx = (Integer) cmdmap.get("form-" + formlabel);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("form-" + formlabel, idx);
        }

        RequestEvent event = new RequestEvent("",
                                               new RepletRequest(formlabel));
        addElement(
            new EventAction(
                event,
                RepletCommand.showReplet(link)),
            idx);
    }

    /**
     * Add a selection command. If another action has already defined the
     * same selection event, the new action command will override the old one.
     */
    public void addSelectionCommand(String elem, Object item,
                                    RepletCommand command) {
        Integer idx = (Integer) cmdmap.get("sel-" + elem + item);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("sel-" + elem + item, idx);
        }

        // Bit 0x100 is for selection, 0x200 for mouse entry and 0x400 for both click kinds. Menu
        // and form commands set no bit.
        mask |= 0x100;
        addElement(
            new EventAction(
    		    new SelectionEvent("", elem, item, 1, null),
    			command),
    		    idx);
    }

    /**
     * Add a mouse entry command. If another action has already defined the
     * same mouse entry event, the new action command will override the old one.
     */
    public void addMouseEntryCommand(int action, String elem, Point item,
                                     RepletCommand command) {
        Integer idx = (Integer) cmdmap.get("mouseEntry-" + action +
                                            elem + item);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("mouseEntry-" + action + elem + item, idx);
        }
        else if(command.getCommandCount() == 1 &&
                command.getCommand(0) instanceof RepletCommand.SetCursor) {
            return;
        }

        mask |= 0x200;
        addElement(
            new EventAction(
    		    new MouseEntryEvent("", action, elem, item),
    			command),
    		    idx);
    }

    /**
     * Add a mouse click command. If another action has already defined the
     * same mouse click event, the new action command will override the old one.
     */
    public void addMouseClickCommand(String elem, Point item,
                                     RepletCommand command) {
        Integer idx = (Integer) cmdmap.get("mouseClick-" + elem + item);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("mouseClick-" + elem + item, idx);
        }

        mask |= 0x400;
        addElement(
            new EventAction(
    		    new MouseClickEvent("", elem, item, false),
    			command),
    		    idx);
    }

    /**
     * Add a popup mouse click command. If another action has already defined
     * the same mouse click event, the new action command will override
     * the old one.
     */
    public void addMousePopupTriggerCommand(String elem, Point item,
                                            RepletCommand command) {
        Integer idx = (Integer) cmdmap.get("mousePopup-" + elem + item);

        if(idx == null) {
            idx = new Integer(cmds.size());
            cmdmap.put("mousePopup-" + elem + item, idx);
        }

        mask |= 0x400;
        addElement(
            new EventAction(
    		    new MouseClickEvent("", elem, item, true),
    			command),
    		    idx);
    }

    /**
     * Update event row location when row order is changed in a filter.
     */
    void setRowMapping(String eid, TableFilter filter) {
        // Keeps mappings for a single element only. Mappings set earlier for any other element are
        // dropped.
        rowmap.clear();

        for(int i = 0; filter.moreRows(i); i++) {
            int oidx = filter.getBaseRowIndex(i);

            // Stores only rows whose position changed. For example, base row 3 shown at row 0 is
            // stored as eid + 3 -> 0.
            if(oidx != i) {
                rowmap.put(eid + oidx, new Integer(i));
            }
        }
    }

    protected void addElement(EventAction action, int index) {
        // Any change to the actions discards the row mapping. setRowMapping has to be called again
        // after commands are added.
        rowmap.clear();

        // Any index at or past the end appends, so an index larger than size() still lands at the
        // end.
        if(index < cmds.size()) {
            cmds.setElementAt(action, index);
        }
        else {
            cmds.addElement(action);
        }
    }

    /**
     * Event action structure.
     */
    public static class EventAction implements Serializable {
        EventAction(EventObject event, RepletCommand command) {
            this.event = event;
            this.command = command;
        }

        /**
         * Check if the specified event object matches the event.
         */
        boolean match(EventObject match) {
            // The incoming event must be an instance of the stored event's runtime class, so
            // subclasses also match. Known types use their own matches(); any other type falls
            // back to equals().
            if(event.getClass().isInstance(match)) {
                if(event instanceof MouseEntryEvent) {
                    return ((MouseEntryEvent) event).matches(
                        (MouseEntryEvent) match);
                }
                else if(event instanceof MouseClickEvent) {
                    return ((MouseClickEvent) event).matches(
                        (MouseClickEvent) match);
                }
                else if(event instanceof RepletMenuEvent) {
                    return ((RepletMenuEvent) event).matches(
                        (RepletMenuEvent) match);
                }
                else if(event instanceof SelectionEvent) {
                    return ((SelectionEvent) event).matches(
                        (SelectionEvent) match);
                }

                return event.equals(match);
            }

            return false;
        }

        public boolean equals(Object obj) {
            if(!(obj instanceof EventAction)) {
                return false;
            }

            EventAction action = (EventAction) obj;

            // Treats two null fields as equal and never calls equals on a null field.
            return (event == action.event || event != null &&
                action.event != null && event.equals(action.event)) &&
				(command == action.command || command != null &&
                action.command != null && command.equals(action.command));
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("Event action[");
            buf.append(event == null ? "null" : event.toString());
            buf.append(" | ");
            buf.append(command == null ? "null" : command.toString());
            buf.append("]");

            return buf.toString();
        }

        public EventObject event;
        public RepletCommand command;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Event handler{");

        for(int i = 0; i < cmds.size(); i++) {
            if(i != 0) {
                buf.append(", ");
            }

            buf.append(cmds.get(i).toString());
        }

        buf.append("}");
        return buf.toString();
    }

    Vector cmds = new Vector(2, 5);
    Hashtable cmdmap = new Hashtable(); // event key -> Integer (index of cmds)
    Hashtable rowmap = new Hashtable(); // element id+row -> row
    int mask;
    EventHandler base;
}
