/*
 * Result carrying the Transaction records for a GetTransactions request. The list is stored and
 * returned as given and is null until set.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.List;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.Transaction;

public class GetTransactionsResult implements Result {

	private static final long serialVersionUID = 1L;

	private List<Transaction> transactions;

	public GetTransactionsResult() {
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}
}
