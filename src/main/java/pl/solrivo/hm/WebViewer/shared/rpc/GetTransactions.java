/*
 * Dispatch action asking for transactions, answered with GetTransactionsResult. It carries a date
 * range plus username and status strings as filters, all fixed at construction. The status is free
 * text, like the string status field of Transaction.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Date;

import net.customware.gwt.dispatch.shared.Action;

public class GetTransactions implements Action<GetTransactionsResult> {

	private static final long serialVersionUID = 1L;

	private Date dateFrom;
	private Date dateTo;
	private String username;
	private String status;

	public GetTransactions() {
	}

	public GetTransactions(Date dateFrom, Date dateTo, String username, String status) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.username = username;
		this.status = status;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public String getUsername() {
		return username;
	}

	public String getStatus() {
		return status;
	}
}
