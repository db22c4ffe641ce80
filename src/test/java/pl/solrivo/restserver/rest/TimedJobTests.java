/*
 * Tests the scheduled jobs inside the running application's Spring context. scheduledMethods
 * collects every scheduled task by the name of its target method, so a test can check that a job
 * is registered or run it at once on the test thread. The tests check job registration, the
 * start-up and destroy hooks, and then run two jobs directly against rows seeded through the
 * fixture.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.MethodInvokingBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import pl.solrivo.restserver.service.ParameterService;

/** The timed jobs (scheduling.xml) as the running application has them scheduled. */
public class TimedJobTests {

	/**
	 * Each task's runnable is cast to ScheduledMethodRunnable, so a task of another kind throws.
	 * If two tasks share a method name, the last one read wins.
	 */
	private static Map<String, Runnable> scheduledMethods(ConfigurableApplicationContext context) {
		Map<String, Runnable> methods = new HashMap<String, Runnable>();
		for (ScheduledTaskHolder holder : context.getBeansOfType(ScheduledTaskHolder.class).values()) {
			for (ScheduledTask task : holder.getScheduledTasks()) {
				ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getTask().getRunnable();
				methods.put(runnable.getMethod().getName(), runnable);
			}
		}
		return methods;
	}

	@Test
	public void jobsAreScheduled() throws Exception {
		ConfigurableApplicationContext context = (ConfigurableApplicationContext) new DeviceJobFixture().app.getContext();
		// Method names are checked exactly as they are spelled in the code.
		assertTrue(scheduledMethods(context).keySet().containsAll(java.util.Arrays.asList("manageDevicesProduct",
				"notifyDeviceValidityExpired", "notifyDeviceValidityExpiryApproach", "updateIpAddresses",
				"updateGatewayClientSessionsLastAlive", "manageQuatas", "deleteInactiveDevices")));

		boolean clearedAtStart = false;
		// At least one MethodInvokingBean must target clearGatewayClientSesion.
		for (MethodInvokingBean bean : context.getBeansOfType(MethodInvokingBean.class).values()) {
			clearedAtStart |= "clearGatewayClientSesion".equals(bean.getTargetMethod());
		}
		assertTrue(clearedAtStart);
		ConfigurableListableBeanFactory beans = context.getBeanFactory();
		assertEquals("beanDestroyed", beans.getBeanDefinition("videoRecorderServiceImpl").getDestroyMethodName());
	}

	@Test
	public void expiryApproachNoticeMailsOnlyDevicesEndingOnTheNoticeDay() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		String days = fixture.app.getContext().getBean(ParameterService.class)
				.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS);
		// Strips any d or D before parsing; for example, a value of 7d gives a notice day seven
		// days from today.
		LocalDate noticeDay = LocalDate.now().plusDays(Integer.parseInt(days.replaceAll("[dD]", "")));
		String username = DeviceJobFixture.unique("expiry");
		int userId = fixture.user(username);
		String gcMac = DeviceJobFixture.mac();
		int gcId = fixture.gatewayClient(userId, gcMac);
		String ending = DeviceJobFixture.mac();
		// One camera ends on the notice day and one a day later; only the first may be mailed.
		fixture.camera(userId, gcId, gcMac, ending, "TRIAL", noticeDay.toString());
		fixture.camera(userId, gcId, gcMac, DeviceJobFixture.mac(), "TRIAL", noticeDay.plusDays(1).toString());

		// Runs the job synchronously instead of waiting for its schedule.
		scheduledMethods((ConfigurableApplicationContext) fixture.app.getContext()).get("notifyDeviceValidityExpiryApproach").run();

		java.util.List<String> subjects = fixture.mailSubjects(username + "@example.com");
		assertEquals(subjects.toString(), 1, subjects.size());
		// The single subject must name both the camera and the expiry date.
		assertTrue(subjects.get(0), subjects.get(0).contains("cam " + ending) && subjects.get(0).contains(noticeDay.toString()));
	}

	@Test
	public void quotaJobKeepsTheVideosWithinThePremiumStorageQuota() throws Exception {
		DeviceJobFixture fixture = new DeviceJobFixture();
		int userId = fixture.user(DeviceJobFixture.unique("quota"));
		String gcMac = DeviceJobFixture.mac();
		int camera = fixture.camera(userId, fixture.gatewayClient(userId, gcMac), gcMac, DeviceJobFixture.mac(), "PREMIUM",
				LocalDate.now().plusDays(30).toString());
		// 800 MB of video, within the PREMIUM product's 5000 MB
		fixture.db.update("INSERT INTO event (event_id, eventtrigger, date_event, video_file_size, landevice_id) VALUES "
				+ "(NEXTVAL(event_seq), 'MOTION', NOW(), 800000000, ?)", camera);

		Thread.currentThread().interrupt(); // the job ends with a 30 s pause: skip it
		scheduledMethods((ConfigurableApplicationContext) fixture.app.getContext()).get("manageQuatas").run();
		// Clears the flag again, so later blocking calls on this thread aren't cut short.
		Thread.interrupted();

		// The video stays below the quota, so it must not be marked as deleted.
		assertEquals(Boolean.FALSE, fixture.db.queryForObject("SELECT deleted_video FROM event WHERE landevice_id = ?",
				Boolean.class, camera));
	}
}
