/*
 * Dispatch action asking for statistics, answered with GetStatisticsResult. It carries a
 * StatisticsType, a Period choice, an explicit from/to date range, a single date and an hourly
 * flag, all fixed at construction. How these values combine is left to the handler.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import java.util.Date;

import net.customware.gwt.dispatch.shared.Action;

import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;

public class GetStatistics implements Action<GetStatisticsResult> {

	private static final long serialVersionUID = 1L;

	private StatisticsType statisticsType;
	private Period period;
	private Date dateFrom;
	private Date dateTo;
	private Date date;
	/**
	 * The flag is a boxed Boolean, so it may be null as well as true or false.
	 */
	private Boolean hourly;

	public GetStatistics() {
	}

	public GetStatistics(StatisticsType statisticsType, Period period, Date dateFrom, Date dateTo, Date date, Boolean hourly) {
		this.statisticsType = statisticsType;
		this.period = period;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.date = date;
		this.hourly = hourly;
	}

	public StatisticsType getStatisticsType() {
		return statisticsType;
	}

	public Period getPeriod() {
		return period;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public Date getDate() {
		return date;
	}

	public Boolean getHourly() {
		return hourly;
	}
}
