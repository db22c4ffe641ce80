/*
 * Request naming a script to run, with the target given as a MAC address string; the answer comes
 * back as a RunScriptOnGCResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class RunScriptOnGC implements Action<RunScriptOnGCResult> {

    private static final long serialVersionUID = 1L;

    private String macAddress;
    private String scriptName;

    public RunScriptOnGC() {
    }

    /**
     * Assigns through the setters, so any check later added to a setter also applies to instances
     * built here.
     */
    public RunScriptOnGC(String macAddress, String scriptName) {
        this.setMacAddress(macAddress);
        this.setScriptName(scriptName);
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getScriptName() {
        return scriptName;
    }
}
