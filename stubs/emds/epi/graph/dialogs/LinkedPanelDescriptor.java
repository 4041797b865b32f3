// Stand-in for the integration platform's API: a page of the designer's wizards, linked to the pages before and after it.
package emds.epi.graph.dialogs;

import java.awt.Component;

public abstract class LinkedPanelDescriptor {
    private final String id;
    private LinkedPanelDescriptor prev;
    private LinkedPanelDescriptor next;

    protected LinkedPanelDescriptor(String id) {
        this.id = id;
    }

    public void setPrev(LinkedPanelDescriptor prev) {
        this.prev = prev;
    }

    public void setNext(LinkedPanelDescriptor next) {
        this.next = next;
    }

    /** The page's content. */
    public abstract Component getPanelComponent();

    public abstract String getTitle();

    /** The line that tells the user what to do on this page. */
    public abstract String getTaskDescription();

    /** Called before the page is shown. */
    public void onActivate() {
    }

    /** Called when the user leaves the page forward. */
    public void onDeactivate() {
    }
}
