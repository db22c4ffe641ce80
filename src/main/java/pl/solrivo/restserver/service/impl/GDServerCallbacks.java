/*
 * Reacts to gateway devices that connect to, disconnect from or send logs through a GD server. On
 * connect it records a session and online status for every device. Then, only for a registered
 * device, it hands the post-connect setup to the task executor. On disconnect it marks the device
 * offline, and for a registered device it also drops the session and logs a disconnect event. A
 * device counts as registered when the DAO finds a gateway client for its MAC address, and that
 * answer is also sent to the connector when the caller did not supply one.
 */
package pl.solrivo.restserver.service.impl;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;

@Component("gdServerCallbacks")
public class GDServerCallbacks {

    private Logger log = Logger.getLogger(GDServerCallbacks.class);

    private EventlogService eventlogService;
    private GatewayClientService gatewayClientService;
    private LanDeviceService lanDeviceService;
    private TaskExecutor taskExecutor;
    private GatewayClientDAO gatewayClientDAO;

    private DeviceSessions sessions;

    private Connector connector;

    @Autowired
    @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }

    @Autowired
    @Required
    public void setGatewayClientService(GatewayClientService gatewayClientService) {
        this.gatewayClientService = gatewayClientService;
    }

    @Autowired
    @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }

    @Autowired
    @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }

    @Autowired
    @Required
    public void setSessions(DeviceSessions sessions) {
        this.sessions = sessions;
    }

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    /**
     * Post-connect work for one registered device, built from the connection details captured when
     * connected is called.
     */
    class GatewayClientConnectedHandler implements Runnable {

        protected String mac;
        protected String publicIpAddress;
        protected String localIpAddress;
        protected String gdServerAddress;
        protected Boolean registered;

        public GatewayClientConnectedHandler(String mac,
                String publicIpAddress, String localIpAddress, String gdServerAddress) {
            this.mac = mac;
            this.publicIpAddress = publicIpAddress;
            this.localIpAddress = localIpAddress;
            this.gdServerAddress = gdServerAddress;
        }

        /**
         * The steps run in a fixed order when the executor runs this handler. The connect event is
         * logged first, then forwarding, the LAN device update and the domain setup, and only
         * after those the reboot and upgrade checks.
         */
        @Override
        public void run() {
            // Register connect event
            eventlogService.registerEventlog(GCEventType.CONNECT, mac, publicIpAddress, null, null);

            // Set up UPnP port forwarding
            gatewayClientService.setUpUpnpForwarding(mac, null);

            // Update LAN device after connect
            lanDeviceService.updateLanDeviceAfterConnect(mac);

            // Notify the communication server about the UPnP domain address
            gatewayClientService.notifyCommServerAboutUpnpDomainAddress(mac, publicIpAddress);

            // Set up local IP domain
            gatewayClientService.setUpLocalIpDomain(mac, localIpAddress);

            // force device to reboot if necessary
            boolean rebootDone = forceRebootIfRequired(mac);

            // A forced reboot and an upgrade are never both started in one run, because the
            // upgrade check is reached only when forceRebootIfRequired returned false.
            if (!rebootDone) {
                // Upgrade if required
                forceUpgradeIfRequired(mac);
            }
        }
    }

    /**
     * Forces GD to reboot if required.
     * @param mac
     * @return true if forced
     */
    private boolean forceRebootIfRequired(String mac) {
        log.trace("start forceRebootIfRequired(mac=" + mac + ")");

        // The service decides whether a reboot is needed, and its result is passed straight back
        // to the connect handler.
        return gatewayClientService.forceRebootIfRequired(mac);
    }

    /**
     * Forces GD to upgrade if required.
     *
     * @param mac
     */
    private void forceUpgradeIfRequired(String mac) {
        log.trace("start forceUpgradeIfRequired(mac=" + mac + ")");

        gatewayClientService.forceUpgradeIfRequired(mac);
    }

    /**
     * Handles a connected device.
     */
    public void connected(String mac, String publicIpAddress,
            String localIpAddress, String gdServerAddress, Boolean registered) {
        log.trace("start connected(mac=" + mac + ", publicIpAddress=" + publicIpAddress +
                ", localIpAddress=" + localIpAddress + ", gdServerAddress=" + gdServerAddress +
                ", registered=" + registered + ")");

        // The session and online status are recorded for every connecting device, registered or
        // not, before the registration lookup.
        sessions.add(mac, gdServerAddress);
        gatewayClientService.updateGatewayClientStatus(mac, true);

        // A device with no gateway client record gets no connect event, no forwarding or domain
        // setup, and no reboot or upgrade check.
        if (isDeviceRegistered(mac)) {
            // run (as the async) the processes required after connecting to GD
            taskExecutor.execute(new GatewayClientConnectedHandler(mac, publicIpAddress,
                    localIpAddress, gdServerAddress));
        }

        // set up registration status (after establishing connection with GD)
        if (registered == null) {
            // Only when the caller passed null is the registration looked up again and sent to the
            // connector; a non-null flag is left as given.
            connector.setRegistered(mac, isDeviceRegistered(mac));
        }
    }

    /**
     * Returns true if device is registered.
     * @param mac GD mac address.
     * @return true if registered, otherwise false.
     */
    private boolean isDeviceRegistered(String mac) {
        // Registered means only that the DAO returns a gateway client for this MAC address;
        // nothing else in the record is checked.
        if (gatewayClientDAO.findGatewayClientByMacAddress(mac) != null) {
            return true;
        }

        return false;
    }

    /**
     * Handles a disconnected device.
     */
    public void disconnected(String mac, String publicIpAddress, String reason) {
        log.trace("start processDisconnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ")");
        // Offline status is set for every device before the registration check.
        gatewayClientService.updateGatewayClientStatus(mac, false);

        if (isDeviceRegistered(mac)) {
            // The session is removed and the disconnect event written only for a registered
            // device; the reason becomes the event description and the status stays null.
            sessions.remove(mac);

            // Register disconnect event
            eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, publicIpAddress, null, reason);
        }
    }

    public void receivedLogs(String mac, List<Debuglog> logs) {
        // Logs go to the gateway client service without any registration check here.
        gatewayClientService.processLogs(mac, logs);
    }
}
