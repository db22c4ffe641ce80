/*
 * Declares a dashboard data list and a statistics query taking a statistics type, a Period, a date
 * range, a single date and an hourly flag; both may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;

public interface StatisticsServiceExt {

	List<DashboardData> getDashboardData() throws InvalidSessionException;

	List<StatData> getStatistics(StatisticsType statisticsType, Period period, Date dateFrom, Date dateTo, Date date, Boolean hourly)
			throws InvalidSessionException;

}
