/*
 * Reply to SearchCandidates holding one Candidates value, which stays null until setCandidates is
 * called.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.Candidates;

public class SearchCandidatesResult implements Result {

    private static final long serialVersionUID = 1L;

    private Candidates candidates;

    /**
     * The public no-argument constructor lets the result be built empty and then filled through
     * the setter.
     */
    public SearchCandidatesResult() {
        super();
    }

    public Candidates getCandidates() {
        return candidates;
    }

    public void setCandidates(Candidates candidates) {
        this.candidates = candidates;
    }
}
