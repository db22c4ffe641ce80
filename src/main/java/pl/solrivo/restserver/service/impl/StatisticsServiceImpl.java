package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.DashboardData.DashboadDataId;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ReportingdateDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.StatisticsServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

/**
 * Statistics and dashboard figures for the administrators.
 */
@Service
public class StatisticsServiceImpl implements StatisticsServiceExt {

	private static Logger log = Logger.getLogger(StatisticsServiceImpl.class);

	private AuthenticationUtils authUtils;
	private UserDAO userDAO;
	private GatewayClientDAO gatewayClientDAO;
	private GatewayClientSessionDAO gatewayClientSessionDAO;
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private ReportingdateDAO reportingdateDAO;
	private EventlogDAO eventlogDAO;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
		this.gatewayClientSessionDAO = gatewayClientSessionDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required
	public void setReportingdateDAO(ReportingdateDAO reportingdateDAO) {
		this.reportingdateDAO = reportingdateDAO;
	}

	@Autowired
	@Required
	public void setEventlogDAO(EventlogDAO eventlogDAO) {
		this.eventlogDAO = eventlogDAO;
	}

	@Override
	public List<DashboardData> getDashboardData() throws InvalidSessionException {
		log.debug("start getDashboardData()");
		// Each figure method below repeats the ADMIN check, so every figure checks the role again
		// when it is called directly.
		authUtils.ensureHasRole(Role.ADMIN);

		// The entries keep this fixed order. Each value is turned into a String, and a null figure
		// stays null.
		List<DashboardData> result = new ArrayList<DashboardData>();
		result.add(createDashboardData(DashboadDataId.REGISTERED_USERS_COUNT, getRegistredUsersCount()));
		result.add(createDashboardData(DashboadDataId.ACTIVATED_GCS_COUNT, getActivatedGatewayClientsCount()));
		result.add(createDashboardData(DashboadDataId.CONFIGURED_CAMERAS_COUNT, getConfiguredCamerasCount()));
		result.add(createDashboardData(DashboadDataId.MANUAL_CONFIGURATION_CAMERAS_COUNT, getManualConfigurationCamerasCount()));
		result.add(createDashboardData(DashboadDataId.CURRENTLY_STORED_EVENTS_COUNT, getCurrentlyStoredEventsCount()));
		result.add(createDashboardData(DashboadDataId.RECORDED_VIDEO_CONTENT_SIZE, getRecordedVideoContentSize()));
		result.add(createDashboardData(DashboadDataId.RECORDED_IMAGE_CONTENT_SIZE, getRecordedImageContentSize()));
		result.add(createDashboardData(DashboadDataId.MAXIMUM_SIZE_OF_STORED_VIDEO, getMaximumSizeOfStoredVideo()));
		result.add(createDashboardData(DashboadDataId.AVERAGE_SIZE_OF_STORED_VIDEO, getAverageSizeOfStoredVideo()));
		result.add(createDashboardData(DashboadDataId.CURRENTLY_CONNECTED_GCS_COUNT, getCurrentConnectedGatewayClientsCount()));
		return result;
	}

	@Override
	public List<StatData> getStatistics(StatisticsType statisticsType, Period period, Date dateFrom, Date dateTo, Date date,
			Boolean hourly) throws InvalidSessionException {
		log.debug("start getStatistics(statisticsType=" + statisticsType + ", period=" + period + ", dateFrom=" + dateFrom + ", dateTo="
				+ dateTo + ", date=" + date + ", hourly=" + hourly + ")");
		authUtils.ensureHasRole(Role.ADMIN);

		// A null type gives null rather than an exception.
		if (statisticsType == null) {
			return null;
		}
		// A null hourly means daily.
		boolean isHourly = hourly != null && hourly.booleanValue();
		switch (statisticsType) {
		// The per-day types use only the period, and ignore the dates and hourly.
		case AGGREGATED_USER_REGISTRATIONS_PER_DAY:
			return getUserRegistrationsPerDay(period);
		case CUMULATED_USER_REGISTRATIONS_PER_DAY:
			return getCumulatedUserRegistrationsPerDay(period);
		case AGGREGATED_GC_ACITIVATIONS_PER_DAY:
			return getActivatedGatewayClientsPerDay(period);
		case CUMULATED_GC_ACITIVATIONS_PER_DAY:
			return getCumulatedActivatedGatewayClientsPerDay(period);
		case AGGREGATED_CAMERA_CONFIGURATIONS_PER_DAY:
			return getCameraConfigurationsPerDay(period);
		case CUMULATED_CAMERA_CONFIGURATIONS_PER_DAY:
			return getCumulatedCameraConfigurationsPerDay(period);
		// These two types ignore the period. Hourly uses the date; daily uses dateFrom and dateTo,
		// passed through unchanged, even when null.
		case GC_CONNECTIONS:
			return isHourly ? getHourlyGatewayClientConnectionsCount(date) : getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
		case ICE_SESSIONS_SETUP:
			return isHourly ? getHourlyIceSessionSetUpCount(date) : getDailyIceSessionSetUpCount(dateFrom, dateTo);
		// Reached by enum constants not listed above. The caller gets null.
		default:
			log.warn("Unknown statistics type: " + statisticsType);
			return null;
		}
	}

	public Long getRegistredUsersCount() throws InvalidSessionException {
		log.debug("start getRegistredUsersCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		return userDAO.countRegistredUsers();
	}

	public Long getActivatedGatewayClientsCount() throws InvalidSessionException {
		log.debug("start getActivatedGatewayClientsCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		return gatewayClientDAO.countActivatedGatewayClients();
	}

	public Long getConfiguredCamerasCount() throws InvalidSessionException {
		log.debug("start getConfiguredCamerasCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		return lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.OK);
	}

	public Long getManualConfigurationCamerasCount() throws InvalidSessionException {
		log.debug("start getManualConfigurationCamerasCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		return lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.MANUAL);
	}

	public Long getCurrentlyStoredEventsCount() throws InvalidSessionException {
		log.debug("start getCurrentlyStoredEventsCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		return eventDAO.countCurrentlyStoredEvents();
	}

	public Long getRecordedVideoContentSize() throws InvalidSessionException {
		log.debug("start getRecordedVideoContentSize()");
		authUtils.ensureHasRole(Role.ADMIN);
		return eventDAO.countRecordedVideoContentSize();
	}

	public Long getRecordedImageContentSize() throws InvalidSessionException {
		log.debug("start getRecordedImageContentSize()");
		authUtils.ensureHasRole(Role.ADMIN);
		return eventDAO.countRecordedImageContentSize();
	}

	public Integer getMaximumSizeOfStoredVideo() throws InvalidSessionException {
		log.debug("start getMaximumSizeOfStoredVideo()");
		authUtils.ensureHasRole(Role.ADMIN);
		return eventDAO.getMaximumSizeOfStoredVideo();
	}

	public Double getAverageSizeOfStoredVideo() throws InvalidSessionException {
		log.debug("start getAverageSizeOfStoredVideo()");
		authUtils.ensureHasRole(Role.ADMIN);
		return eventDAO.getAverageSizeOfStoredVideo();
	}

	/**
	 * Gateway clients connected now: the sessions recorded while they are connected to the gdserver.
	 */
	public Integer getCurrentConnectedGatewayClientsCount() throws InvalidSessionException {
		log.debug("start getCurrentConnectedGatewayClientsCount()");
		authUtils.ensureHasRole(Role.ADMIN);
		Long count = gatewayClientSessionDAO.countGatewayClientSession();
		// intValue keeps the low 32 bits, so a count above Integer.MAX_VALUE would not survive the
		// conversion. A null count stays null.
		return count == null ? null : Integer.valueOf(count.intValue());
	}

	public List<StatData> getUserRegistrationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getUserRegistrationsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		// range[0] and range[1] are both null for ALL or a null period, and the DAO receives them
		// as they are.
		Date[] range = getDateRange(period);
		return toDailyStatData(userDAO.getUserRegistrationsPerDay(range[0], range[1]));
	}

	public List<StatData> getCumulatedUserRegistrationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedUserRegistrationsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		Date[] range = getDateRange(period);
		return toDailyStatData(userDAO.getCumulatedUserRegistrationsPerDay(range[0], range[1]));
	}

	public List<StatData> getActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getActivatedGatewayClientsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		Date[] range = getDateRange(period);
		return toDailyStatData(gatewayClientDAO.getActivatedGatewayClientsPerDay(range[0], range[1]));
	}

	public List<StatData> getCumulatedActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedActivatedGatewayClientsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		Date[] range = getDateRange(period);
		return toDailyStatData(gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(range[0], range[1]));
	}

	public List<StatData> getCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCameraConfigurationsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		Date[] range = getDateRange(period);
		return toDailyStatData(lanDeviceDAO.getCameraConfigurationsPerDay(range[0], range[1]));
	}

	public List<StatData> getCumulatedCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedCameraConfigurationsPerDay(period=" + period + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		Date[] range = getDateRange(period);
		return toDailyStatData(lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(range[0], range[1]));
	}

	public List<StatData> getDailyIceSessionSetUpCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
		log.debug("start getDailyIceSessionSetUpCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		return toDailyStatData(eventlogDAO.getDailyIceSessionSetUpCount(dateFrom, dateTo));
	}

	/**
	 * @param date the day; today when null
	 */
	public List<StatData> getHourlyIceSessionSetUpCount(Date date) throws InvalidSessionException {
		log.debug("start getHourlyIceSessionSetUpCount(date=" + date + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		if (date == null) {
			date = new Date();
		}
		// Unlike the daily variants, which pass null dates through, the hourly ones never hand
		// null to the DAO.
		return toHourlyStatData(eventlogDAO.getHourlyIceSessionSetUpCount(date));
	}

	public List<StatData> getDailyGatewayClientConnectionsCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
		log.debug("start getDailyGatewayClientConnectionsCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		return toDailyStatData(eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo));
	}

	/**
	 * @param date the day; today when null
	 */
	public List<StatData> getHourlyGatewayClientConnectionsCount(Date date) throws InvalidSessionException {
		log.debug("start getHourlyGatewayClientConnectionsCount(date=" + date + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		if (date == null) {
			date = new Date();
		}
		return toHourlyStatData(eventlogDAO.getHourlyGatewayClientConnectionsCount(date));
	}

	/**
	 * @return {dateFrom, dateTo}: both null for the whole history (ALL or no period), else the period ending today at midnight
	 */
	private Date[] getDateRange(Period period) {
		if (period == null || period == Period.ALL) {
			return new Date[] { null, null };
		}
		// Both calendars use the default time zone, so "midnight" is local midnight.
		GregorianCalendar dateTo = new GregorianCalendar();
		GregorianCalendar dateFrom = new GregorianCalendar();
		// Truncating before subtracting makes both ends fall on a day boundary. For example, at
		// 15:30 LAST_7_DAYS gives from = seven days ago at 00:00 and to = today at 00:00. Anything
		// recorded since midnight lies after dateTo.
		truncateToDay(dateTo);
		truncateToDay(dateFrom);
		switch (period) {
		case LAST_YEAR:
			// A calendar year, so 365 or 366 days.
			dateFrom.add(Calendar.YEAR, -1);
			break;
		case LAST_MONTH:
			// A fixed 30 days, not a calendar month.
			dateFrom.add(Calendar.DAY_OF_MONTH, -30);
			break;
		case LAST_7_DAYS:
			dateFrom.add(Calendar.DAY_OF_MONTH, -7);
			break;
		// Any other period leaves dateFrom equal to dateTo, a zero-length range.
		default:
			break;
		}
		return new Date[] { dateFrom.getTime(), dateTo.getTime() };
	}

	private void truncateToDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Rows of (day, count).
	 */
	private List<StatData> toDailyStatData(List<Object[]> rows) {
		// A null list gives null. An empty list gives an empty result.
		if (rows == null) {
			return null;
		}
		List<StatData> result = new ArrayList<StatData>();
		for (Object[] row : rows) {
			StatData data = new StatData();
			// row[0] must be a Date, or the cast throws ClassCastException. row[1] may be any
			// Number, so the numeric type the query returns does not matter.
			data.setDate((Date) row[0]);
			data.setCount(toLong(row[1]));
			result.add(data);
		}
		return result;
	}

	/**
	 * Rows of (hour, count).
	 */
	private List<StatData> toHourlyStatData(List<Object[]> rows) {
		if (rows == null) {
			return null;
		}
		List<StatData> result = new ArrayList<StatData>();
		for (Object[] row : rows) {
			StatData data = new StatData();
			// The hour may come back as any Number and is narrowed to int. A null hour stays null.
			data.setHour(row[0] == null ? null : Integer.valueOf(((Number) row[0]).intValue()));
			data.setCount(toLong(row[1]));
			result.add(data);
		}
		return result;
	}

	private Long toLong(Object value) {
		// A non-Number value throws ClassCastException.
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	private DashboardData createDashboardData(DashboadDataId name, Object value) {
		DashboardData data = new DashboardData();
		data.setName(name);
		// For example, an average of 1234.5 becomes "1234.5", and a null figure becomes null
		// rather than "null".
		data.setValue(value == null ? null : String.valueOf(value));
		return data;
	}
}
