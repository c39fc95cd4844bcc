// Stand-in for the host platform: the list links of a result node, which moves itself to keep the
// list ordered when the time up to which it has results changes.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

public abstract class AbstractResultNode implements ResultNode {

    private final String name;
    private ResultNode previous;
    private ResultNode next;
    private DelegatingResultNode owner;

    protected AbstractResultNode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ResultNode getNext() {
        return next;
    }

    @Override
    public void setNext(ResultNode node) {
        next = node;
    }

    @Override
    public ResultNode getPrevious() {
        return previous;
    }

    @Override
    public void setPrevious(ResultNode node) {
        previous = node;
    }

    @Override
    public void markCompleted(long time) {
    }

    void setOwner(DelegatingResultNode owner) {
        this.owner = owner;
    }

    /**
     * Moves the node (or the node that stands in the list for it) to its place in the list; the
     * list's head is the node without a previous one.
     */
    protected void reposition() {
        if (owner != null) {
            owner.reposition();
            return;
        }
        while (next != null && next.maxAvailableTime() < maxAvailableTime()) {
            swap(this, next);
        }
        while (previous != null && previous.getPrevious() != null && previous.maxAvailableTime() > maxAvailableTime()) {
            swap(previous, this);
        }
    }

    private static void swap(ResultNode first, ResultNode second) {
        ResultNode before = first.getPrevious();
        ResultNode after = second.getNext();
        before.setNext(second);
        second.setPrevious(before);
        second.setNext(first);
        first.setPrevious(second);
        first.setNext(after);
        if (after != null) {
            after.setPrevious(first);
        }
    }
}
