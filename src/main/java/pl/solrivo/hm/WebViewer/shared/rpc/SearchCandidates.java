/*
 * Request carrying a gc id and a candidates string, answered by a SearchCandidatesResult that
 * wraps a Candidates object.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SearchCandidates implements Action<SearchCandidatesResult> {

    private static final long serialVersionUID = 1L;

    private int gcId;
    private String candidates;

    public SearchCandidates() {
    }

    /**
     * gcId arrives boxed but is stored in a primitive int, so passing null throws
     * NullPointerException on unboxing; the no-argument form leaves it 0.
     */
    public SearchCandidates(Integer gcId, String candidates) {
        super();
        this.gcId = gcId;
        this.candidates = candidates;
    }

    public int getGcId() {
        return gcId;
    }

    public void setGcId(int gcId) {
        this.gcId = gcId;
    }

    public String getCandidates() {
        return candidates;
    }

    public void setCandidates(String candidates) {
        this.candidates = candidates;
    }
}
