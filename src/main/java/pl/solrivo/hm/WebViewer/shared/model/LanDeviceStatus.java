/*
 * Carries a device status as three primitive flags plus a firmware upgrade result of type
 * LanDevice.FirmwareUpgradeStatus, shipped as a GWT RPC bean. The four-argument constructor sets
 * everything at once, while the empty one leaves the flags false and the result null. It is a
 * different type from the LanDevice.LanDeviceStatus enum despite the shared name.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class LanDeviceStatus implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private boolean activeEvent;
	private boolean illumination;
	private boolean firmwareUpgrade;
	/**
	 * Null when no result is set; equality treats two nulls as equal. The result is stored
	 * independently of the firmwareUpgrade flag.
	 */
	private LanDevice.FirmwareUpgradeStatus upgradeStatus;

	public LanDeviceStatus() {
	}

	public LanDeviceStatus(boolean activeEvent, boolean illumination, boolean firmwareUpgrade, LanDevice.FirmwareUpgradeStatus upgradeStatus) {
		this.activeEvent = activeEvent;
		this.illumination = illumination;
		this.firmwareUpgrade = firmwareUpgrade;
		this.upgradeStatus = upgradeStatus;
	}

	public boolean isActiveEvent() {
		return activeEvent;
	}

	public void setActiveEvent(boolean activeEvent) {
		this.activeEvent = activeEvent;
	}

	public boolean isIllumination() {
		return illumination;
	}

	public void setIllumination(boolean illumination) {
		this.illumination = illumination;
	}

	public boolean isFirmwareUpgrade() {
		return firmwareUpgrade;
	}

	public void setFirmwareUpgrade(boolean firmwareUpgrade) {
		this.firmwareUpgrade = firmwareUpgrade;
	}

	public LanDevice.FirmwareUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(LanDevice.FirmwareUpgradeStatus upgradeStatus) {
		this.upgradeStatus = upgradeStatus;
	}

	@Override
	public int hashCode() {
		// The three booleans are boxed to Boolean, hashing to 1231 for true and 1237 for false.
		return Objects.hash(activeEvent, illumination, firmwareUpgrade, upgradeStatus);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LanDeviceStatus other = (LanDeviceStatus) obj;
		return activeEvent == other.activeEvent
				&& illumination == other.illumination
				&& firmwareUpgrade == other.firmwareUpgrade
				&& Objects.equals(upgradeStatus, other.upgradeStatus);
	}
}
