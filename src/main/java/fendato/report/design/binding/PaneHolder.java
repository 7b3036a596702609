/*
 * Keeps an ordered list of panels and a cursor, current, into it. Moves go through setIndex, which
 * clamps to the list, and happen only when sync returns true; subclasses can override sync to hold
 * the cursor in place. Inserts and removals shift current so it keeps pointing at the same panel.
 */
package fendato.report.design.binding;

import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class is used to hold a queue of panels.
 */
public class PaneHolder {
    public PaneHolder() {
        reset();
    }

    public boolean bof() {
        return bof(current);
    }

    public boolean eof() {
        return eof(current);
    }

    public int size() {
        return holder.size();
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrent(int index) {
        if(sync()) {
            setIndex(index);
        }
    }

    public void reset() {
        holder = new Vector();
        current = -1;
    }

    public void prev() {
        if(sync()) {
            setIndex(current - 1);
        }
    }

    public void next() {
        if(sync()) {
            setIndex(current + 1);
        }
    }

    public void add(JPanel pane) {
        holder.add(pane);
    }

    public void add(int index, JPanel pane) {
        // With current at 2, an insert at 1 moves the cursor to 3.
        if(current >= index) {
            current++;
        }

        holder.add(index, pane);
    }

    public void remove(int index) {
        // Removing the last panel while the cursor is on it steps the cursor back.
        if(current > index || eof() && current == index) {
            current--;
        }

        holder.remove(index);
    }

    public boolean isValid() {
        return sync();
    }

    public void ready() {
        current = 0;
    }

    protected boolean sync() {
        return true;
    }

    /**
     * With size 3, index 5 gives 2 and index -1 gives 0; an empty list gives 0 since bof is tested
     * first.
     */
    protected void setIndex(int index) {
        if(bof(index)) {
            current = 0;
        }
        else if(eof(index)) {
            current = size() - 1;
        }
        else {
            current = index;
        }
    }

    private boolean bof(int index) {
        return index <= 0;
    }

    private boolean eof(int index) {
        return index >= size() - 1;
    }

    Vector holder = new Vector();
    int current = -1;
}
