/*
 * Keeps a fixed table of camera settings and turns changed device parameters into HTTP GET
 * requests against the camera's setparam CGI. update picks the parameters that differ from their
 * last known remote value, or all of them when forced. It builds one combined query for the
 * table-driven settings and separate requests for the entries isSelfSendable marks, and hands each
 * one to an UpdateSettingsHandler. processUpdatedSettingsResponse then reads the camera's
 * key=value reply and writes the confirmed values into each parameter's remote value. When the
 * reply does not confirm a value, or the request fails, it puts the old remote value back into the
 * parameter's value and saves it.
 */
package pl.solrivo.containerserver.landevice.vivotek;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.SettingParam;
import pl.solrivo.containerserver.landevice.UpdateSettingsHandler;
import pl.solrivo.containerserver.landevice.UpdateSettingsHandlerFactory;
import pl.solrivo.containerserver.landevice.UpdatedSettingsListener;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.containerserver.landevice.WepKeyLength;
import pl.solrivo.restserver.db.dao.LanDeviceParamDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

/**
 * Prototype scope gives every injection point its own instance, and with it its own settings map.
 */
@Component 
@Scope(value="prototype") 
public class CameraVivotekSettings implements UpdatedSettingsListener {
    
    private static Logger log = Logger.getLogger(CameraVivotekSettings.class);

    /**
     * All three collaborators are set by Spring setter injection after construction, so none of
     * them may be used from the field initializer below.
     */
    @Autowired
    @Required
    public void setLanDeviceParamDAO(LanDeviceParamDAO lanDeviceParamDAO) {
        this.lanDeviceParamDAO = lanDeviceParamDAO;
    }
    
    @Autowired
    @Required
    public void setUpdateHandlerFactory(UpdateSettingsHandlerFactory updateHandlerFactory) {
        this.updateHandlerFactory = updateHandlerFactory;
    }
    
    @Autowired
    @Required
    public void setServiceFactory(ContainerserverServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }
    
    /**
     * Built during construction, before any setter has run. The map is keyed by the parameter name
     * stored on the device record.
     */
    private Map<String, SettingParam> cameraSettings = prepareCameraSettings();
    
    /**
     * Saves parameter entities once a reply has confirmed or rolled back their values.
     */
    private LanDeviceParamDAO lanDeviceParamDAO;
    /**
     * Creates the handlers that run each HTTP request and report back to this listener.
     */
    private UpdateSettingsHandlerFactory updateHandlerFactory;
    /**
     * Supplies the HTTP client service passed to every handler.
     */
    private ContainerserverServiceFactory serviceFactory;
    
    /**
     * Returns the live map, not a copy, so callers share the table that request building and
     * response matching use.
     */
    public Map<String, SettingParam> getCameraSettings() {
        return cameraSettings;
    }
    
    /**
     * Each entry pairs the stored parameter name with the camera key used in query strings and
     * replies, or, for privacy_button, with a query path instead of a key. Entries that get a
     * mapping convert between stored enum-like values and camera values.
     */
    private Map<String, SettingParam> prepareCameraSettings() {
        Map<String, SettingParam> config = new HashMap<>();
        
        SettingParam ledOff = new SettingParam("system_ledoff", "system_ledoff", null, true);
        config.put(ledOff.getName(), ledOff);
        
        SettingParam privacyButton = new SettingParam("privacy_button", null, "/cgi-bin/admin/privacybutton.cgi?enable", true);
        config.put(privacyButton.getName(), privacyButton);
        
        SettingParam muteAudio = new SettingParam("mute_audio", "audioin_c0_mute", null, true);
        config.put(muteAudio.getName(), muteAudio);
        
        SettingParam motionDetection = new SettingParam("motion_detection", "event_i0_enable", null, true);
        config.put(motionDetection.getName(), motionDetection);
        
        SettingParam alarmVideoclip = new SettingParam("alarm_video_clip", "event_i1_enable", null, true);
        config.put(alarmVideoclip.getName(), alarmVideoclip);
        
        SettingParam videoDuration = new SettingParam("videoclip_duration", "media_i1_videoclip_maxduration", null, false);
        config.put(videoDuration.getName(), videoDuration);
        
        SettingParam videoOrientationFlip = new SettingParam("video_orientation_flip", "videoin_c0_flip", null, true);
        config.put(videoOrientationFlip.getName(), videoOrientationFlip);
        
        SettingParam videoOrientationMirror = new SettingParam("video_orientation_mirror", "videoin_c0_mirror", null, true);
        config.put(videoOrientationMirror.getName(), videoOrientationMirror);
        
        // The table pairs the stored value with the value sent for both event delay keys, e.g. 10
        // with 360 and 0 with 1.
        SettingParam alarmLimit = new SettingParam("alarm_limit", "event_i0_delay", null, true);
        Map<String, String> alarmLimitMapping = new HashMap<>();
        alarmLimitMapping.put("5", "720");
        alarmLimitMapping.put("10", "360");
        alarmLimitMapping.put("15", "240");
        alarmLimitMapping.put("30", "120");
        alarmLimitMapping.put("60", "60");
        alarmLimitMapping.put("0", "1");
        alarmLimit.setMapping(alarmLimitMapping);
        config.put(alarmLimit.getName(), alarmLimit);
        
        SettingParam ssid = new SettingParam("wifi_ssid", "wireless_ssid", null, false);
        config.put(ssid.getName(), ssid);
        
        // The ad hoc and infrastructure names are converted to the camera's own spellings.
        SettingParam wlmode = new SettingParam("wifi_wlan_mode", "wireless_wlmode", null, true);
        Map<String, String> wlmodeMapping = new HashMap<>();
        wlmodeMapping.put("INFRASTRUCTURE", "Infra");
        wlmodeMapping.put("AD_HOC", "Adhoc");
        wlmode.setMapping(wlmodeMapping);
        config.put(wlmode.getName(), wlmode);
        
        SettingParam channel = new SettingParam("wifi_channel", "wireless_channel", null, false);
        config.put(channel.getName(), channel);
        
        // Encryption uses numeric codes. The reply check for Wi-Fi disable relies on OPEN pairing
        // with 0.
        SettingParam encryption = new SettingParam("wifi_encryption", "wireless_encrypt", null, true);
        Map<String, String> encryptionMapping = new HashMap<>();
        encryptionMapping.put("OPEN", "0");
        encryptionMapping.put("WEP", "1");
        encryptionMapping.put("WPA", "2");
        encryptionMapping.put("WPA2", "3");
        encryption.setMapping(encryptionMapping);
        config.put(encryption.getName(), encryption);
        
        SettingParam algorithm = new SettingParam("wifi_alghoritm", "wireless_algorithm", null, true);
        Map<String, String> algorithmMapping = new HashMap<>();
        // NONE and WEP both map to an empty string, so a reply with an empty algorithm cannot tell
        // them apart; processUpdatedSettingsResponse works it out from wifi_encryption instead.
        algorithmMapping.put("NONE", "");
        algorithmMapping.put("WEP", "");
        algorithmMapping.put("TKIP", "TKIP");
        algorithmMapping.put("AES_CCMP", "AES");
        algorithm.setMapping(algorithmMapping);
        config.put(algorithm.getName(), algorithm);
        
        SettingParam presharedkey = new SettingParam("wifi_pre_shared_key", "wireless_presharedkey", null, false);
        config.put(presharedkey.getName(), presharedkey);
        
        SettingParam wepAuthMode = new SettingParam("wifi_wep_auth_mode", "wireless_authmode", null, false);
        config.put(wepAuthMode.getName(), wepAuthMode);
        
        SettingParam wepKeyLength = new SettingParam("wifi_wep_key_length", "wireless_keylength", null, true);
        Map<String, String> keyLengthMapping = new HashMap<>();
        keyLengthMapping.put(WepKeyLength.LENGTH_64_BITS.name(), "64");
        keyLengthMapping.put(WepKeyLength.LENGTH_128_BITS.name(), "128");
        // The empty key lets an unset key length pass through as an empty value.
        keyLengthMapping.put("", "");
        wepKeyLength.setMapping(keyLengthMapping);
        config.put(wepKeyLength.getName(), wepKeyLength);
        
        SettingParam wepKeyFormat = new SettingParam("wifi_wep_key_format", "wireless_keyformat", null, false);
        config.put(wepKeyFormat.getName(), wepKeyFormat);
        
        SettingParam wepKey1 = new SettingParam("wifi_wep_key1", "wireless_key1", null, false);
        config.put(wepKey1.getName(), wepKey1);
        
        SettingParam wepKey2 = new SettingParam("wifi_wep_key2", "wireless_key2", null, false);
        config.put(wepKey2.getName(), wepKey2);
        
        SettingParam wepKey3 = new SettingParam("wifi_wep_key3", "wireless_key3", null, false);
        config.put(wepKey3.getName(), wepKey3);
        
        SettingParam wepKey4 = new SettingParam("wifi_wep_key4", "wireless_key4", null, false);
        config.put(wepKey4.getName(), wepKey4);
        
        SettingParam wepDefaultKey = new SettingParam("wifi_wep_default_key", "wireless_keyselect", null, false);
        config.put(wepDefaultKey.getName(), wepDefaultKey);
        
        // The empty command is never used to build a request, because video_quality is matched by
        // name and expanded by appendVideoQuality.
        SettingParam videoQuality = new SettingParam("video_quality", "", null, false);
        config.put(videoQuality.getName(), videoQuality);
        
        return config;
    }

    /**
     * Entry point. Nothing is sent when no parameter qualifies. Otherwise the combined setparam
     * request goes out first, then one dedicated request for each parameter whose table entry is
     * self-sendable. This object is passed to every handler as its UpdatedSettingsListener.
     */
    public void update(LanDeviceEntity device, boolean force) {
        
        Set<LanDeviceParamEntity> paramsToUpdate = getParamsToUpdate(device, force);
        if (paramsToUpdate.isEmpty()) {
            return;
        }
        
        SettingsRequest request = createSendSettingsRequest(device, paramsToUpdate);
        // the request URL carries the device credentials and Wi-Fi keys, so it is not logged
        log.debug("updating aggregated params request, params count: " + request.params.size());
        
        // The combined request is skipped when nothing was put on it, e.g. when every selected
        // parameter is self-sendable.
        if (!request.params.isEmpty()) {
            UpdateSettingsHandler updateHandler = updateHandlerFactory.getInstance(getHttpClientService(), 
                    request.request, HttpCommand.SendMethod.GET, device, this, request.params);
            updateHandler.start();
        }
        
        // Self-sendable parameters are left out of the combined query and each gets its own URL
        // built from its send query.
        for (LanDeviceParamEntity param : paramsToUpdate) {
            SettingParam settingParam = cameraSettings.get(param.getName());
            
            if (settingParam != null && settingParam.isSelfSendable()) {
                log.debug("updating independent param: " + param.getName());
                
                String dedicatedUrlText = createDedicatedSendSettingsRequest(device, settingParam, param);
                UpdateSettingsHandler updateHandler = updateHandlerFactory.getInstance(getHttpClientService(), 
                        dedicatedUrlText, HttpCommand.SendMethod.GET, device, this, param);
                updateHandler.start();
            }
        }
    }
    
    /**
     * Holds the built URL together with the parameters that its reply has to confirm. These may
     * include parameters that add nothing to the URL, such as wifi_enabled.
     */
    private class SettingsRequest {
        
        String request;
        List<LanDeviceParamEntity> params = new ArrayList<>();
        
        public SettingsRequest(String request, List<LanDeviceParamEntity> params) {
            this.request = request;
            this.params = params;
        }
    }
    
    private SettingsRequest createSendSettingsRequest(LanDeviceEntity device, Set<LanDeviceParamEntity> params) {
        List<LanDeviceParamEntity> processingParams = new ArrayList<>();
        
        StringBuilder request = new StringBuilder(1000);
        request.append("http://");
        request.append(GenericLanDevice.encodeCredential(device.getUsername())).append(":").append(GenericLanDevice.encodeCredential(device.getPass())).append("@");
        request.append(device.getIpAddress());
        request.append("/cgi-bin/admin/setparam.cgi?");
        
        // Copied into a set of its own so later lookups by name don't depend on the caller's
        // collection.
        Set<LanDeviceParamEntity> tamperedParams = new HashSet<>(params);
        
        // wifi_enabled has no table entry, so it adds nothing to the URL. It is still listed so
        // the reply handler can confirm or roll it back, and its value decides below whether the
        // wireless keys get user values or defaults.
        Boolean wifiEnabled = isWifiEnabled(params);
        if (wifiEnabled != null) {
            processingParams.add(getParam(tamperedParams, "wifi_enabled"));
        }

        // Names still waiting to be handled. Handling one member of a pair removes both, so the
        // loop skips the second when it reaches it.
        Set<String> remainsParams = new HashSet<>();
        for (LanDeviceParamEntity param : tamperedParams) {
            remainsParams.add(param.getName());
        }
        for (LanDeviceParamEntity param : tamperedParams) {
            log.debug("processing param: " + param);
            log.debug("remainsParams1: " + remainsParams);
            if (!remainsParams.contains(param.getName())) {
                log.debug("Param " + param + " has been processed already");
                continue;
            }
            log.debug("remainsParams2: " + remainsParams);
            
            // video_quality expands into several codec-specific keys instead of a single command.
            if (param.getName().equals("video_quality")) {
                appendVideoQuality(request, device, param.getValue());
                processingParams.add(param);
                continue;
            }
            
            SettingParam settingParam = cameraSettings.get(param.getName());
            
            // Parameters without a table entry (wifi_enabled) and self-sendable ones add nothing
            // here. Their names are still removed at the end of the loop.
            if (settingParam != null && !settingParam.isSelfSendable()) {
                
                // Null means the batch does not touch wifi_enabled, which is treated the same as
                // Wi-Fi on.
                if (wifiEnabled == null || wifiEnabled) {
                    
                    String rawValue = settingParam.rawValue(param.getValue());
                    // Motion detection and alarm clip are always sent together, using the device's
                    // current values for both. For example, with motion detection OFF and clip ON,
                    // both event_i1_enable and event_i0_enable are sent as 0, because the clip
                    // flag is only 1 when both are ON.
                    if (settingParam.getName().equals("alarm_video_clip") || settingParam.getName().equals("motion_detection")) {
                        if (remainsParams.contains("alarm_video_clip")) {
                            remainsParams.remove("alarm_video_clip");
                            processingParams.add(getParam(tamperedParams, "alarm_video_clip"));
                        }
                        if (remainsParams.contains("motion_detection")) {
                            remainsParams.remove("motion_detection");
                            processingParams.add(getParam(tamperedParams, "motion_detection"));
                        }
                        // Compares against "ON" on the value returned for the device, so that
                        // value must not be null here.
                        boolean enabledMotionDetection = device.getParamValue("motion_detection").equals("ON");
                      
                        // event_i1_enable is only sent when the device reports
                        // has_videoclip_recording as ON.
                        if (supportVideoClipRecording(device)) {
                            boolean enabledVideoClip = device.getParamValue("alarm_video_clip").equals("ON");
                            String videoClipRawValue = enabledMotionDetection && enabledVideoClip ? "1" : "0";
                            request.append(escape("event_i1_enable")).append("=").append(escape(videoClipRawValue)).append("&");
                        }
                        String motionDetectionRawValue = enabledMotionDetection ? "1" : "0";
                        request.append(escape("event_i0_enable")).append("=").append(escape(motionDetectionRawValue)).append("&");
                    } else {
                        // One alarm limit value is written to both event delay keys. It is read
                        // from the device rather than from the parameter entity.
                        if (settingParam.getName().equals("alarm_limit")) {
                            remainsParams.remove("alarm_limit");
                            processingParams.add(getParam(tamperedParams, "alarm_limit"));
                            String alarmLimitvalue = device.getParamValue("alarm_limit");
                            String alarmLimitRawValue = settingParam.rawValue(alarmLimitvalue);
                            request.append(escape("event_i0_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
                            request.append(escape("event_i1_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
                        } else {
                            // Default path for a mapped setting: the table command and the
                            // converted value are both escaped.
                            request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                            processingParams.add(param);
                        }
                    }
                } else {
                    // Wi-Fi is being disabled: reset the wireless settings to their defaults
                    String rawValue;
                    // Wi-Fi is off, so the SSID, mode, encryption and channel are sent as fixed
                    // defaults. The reply check later looks for SSID "default" and encryption 0 to
                    // confirm the switch-off.
                    if (settingParam.getName().equals("wifi_ssid")) {
                        rawValue = settingParam.rawValue("default");
                        request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                    } else if (settingParam.getName().equals("wifi_wlan_mode")) {
                        rawValue = settingParam.rawValue("INFRASTRUCTURE");
                        request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                    } else if (settingParam.getName().equals("wifi_encryption")) {
                        rawValue = settingParam.rawValue("OPEN");
                        request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                    } else if (settingParam.getName().equals("wifi_channel")) {
                        rawValue = settingParam.rawValue("6");
                        request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                    } else {
                        rawValue = settingParam.rawValue(param.getValue());
                        request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
                    }
                    processingParams.add(param);
                }
            }
            // Marks this name as handled, including names that added nothing to the URL.
            remainsParams.remove(param.getName());
        }
        
        // drop the trailing separator
        request.delete(request.length() - 1, request.length());
        
        // When nothing was appended, the trailing-character deletion above removes the '?'
        // instead.
        return new SettingsRequest(request.toString(), processingParams);
    }
    
    /**
     * Tri-state: null when the collection has no wifi_enabled entry, otherwise true only for the
     * value "ON".
     */
    private Boolean isWifiEnabled(Collection<LanDeviceParamEntity> params) {
        LanDeviceParamEntity wifiEnabledParam = getParam(params, "wifi_enabled");
        if (wifiEnabledParam == null) {
            return null;
        } else {
            return wifiEnabledParam.getValue().equals("ON");
        }
    }
    
    /**
     * Linear search by name that returns null for a null or empty collection or a null name. Calls
     * made with a List argument bind to the List overload further down.
     */
    private LanDeviceParamEntity getParam(Collection<LanDeviceParamEntity> params, String paramName) {
        if (params == null || params.isEmpty() || paramName == null) {
            return null;
        }
        
        for (LanDeviceParamEntity p : params) {
            if (p.getName().equals(paramName)) {
                return p;
            }
        }
        return null;
    }
    
    /**
     * Builds a setparam URL for a single parameter. Unlike the combined request it keeps the
     * trailing '&'. The name must be video_quality or a key in the table, otherwise the lookup
     * returns null and rawValue fails.
     */
    public String createSendSingleSettingRequest(LanDeviceEntity device, String paramName, String paramValue) {
        StringBuilder request = new StringBuilder(100);
        request.append("http://");
        request.append(GenericLanDevice.encodeCredential(device.getUsername())).append(":").append(GenericLanDevice.encodeCredential(device.getPass())).append("@");
        request.append(device.getIpAddress());
        request.append("/cgi-bin/admin/setparam.cgi?");
        
        if (paramName.equals("video_quality")) {
            appendVideoQuality(request, device, paramValue);
        } else {
            SettingParam settingParam = cameraSettings.get(paramName);
            String rawValue = settingParam.rawValue(paramValue);
            request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
        }
        return request.toString();
    }
    
    /**
     * Appends the frame rate and quality for both streams, s0 and s1. For MJPEG both streams get
     * the same quant value. For other codecs, s0 gets the low bitrate and s1 the normal bitrate,
     * with constant rate control.
     */
    private void appendVideoQuality(StringBuilder request, LanDeviceEntity device, String paramValue) {
        VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(paramValue);
        String videoEncoding = device.getVideoEncoding();
        int fps = videoQuality.getFps(videoEncoding);
        // The MJPEG test is case-sensitive on the device's encoding string. Any other encoding
        // becomes a lowercase key segment, e.g. H264 gives videoin_c0_s0_h264_maxframe.
        if (videoEncoding.equals("MJPEG")) {
            int quality = videoQuality.getQualityMjpeg();
            request.append("videoin_c0_s0_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
            request.append("videoin_c0_s0_mjpeg_quant=").append(String.valueOf(quality)).append("&");
            request.append("videoin_c0_s1_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
            request.append("videoin_c0_s1_mjpeg_quant=").append(String.valueOf(quality)).append("&");
        } else {
            String codecType = device.getVideoEncoding().toLowerCase();
            request.append("videoin_c0_s0_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
            request.append("videoin_c0_s0_" +  codecType + "_ratecontrolmode=").append("cbr").append("&");
            request.append("videoin_c0_s0_" +  codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrateLow(videoEncoding))).append("&");
            request.append("videoin_c0_s1_" +  codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
            request.append("videoin_c0_s1_" +  codecType + "_ratecontrolmode=").append("cbr").append("&");
            request.append("videoin_c0_s1_" +  codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrate(videoEncoding))).append("&");
        }
    }
    
    /**
     * Convenience overload that takes the value from the parameter entity.
     */
    public String createDedicatedSendSettingsRequest(LanDeviceEntity device, SettingParam settingParam, LanDeviceParamEntity param) {
        return createDedicatedSendSettingsRequest(device, settingParam, param.getValue());
    }
    
    public String createDedicatedSendSettingsRequest(LanDeviceEntity device, SettingParam settingParam, String paramValue) {
        StringBuilder request = new StringBuilder(1000);
        request.append("http://");
        request.append(GenericLanDevice.encodeCredential(device.getUsername())).append(":").append(GenericLanDevice.encodeCredential(device.getPass())).append("@");
        request.append(device.getIpAddress());
        request.append(settingParam.getSendQuery()).append("=").append(settingParam.rawValue(paramValue));
        return request.toString();
    }
    
    /**
     * Returns an empty set for a missing device or an empty parameter list. Only parameters in the
     * table, plus wifi_enabled and video_quality, are considered.
     */
    private Set<LanDeviceParamEntity> getParamsToUpdate(LanDeviceEntity device, boolean force) {
        if (device == null || device.getLanDeviceParams() == null || device.getLanDeviceParams().isEmpty()) {
            return Collections.emptySet();
        }
        
        Set<LanDeviceParamEntity> params = new HashSet<>();
        
        // Any one changed wireless setting forces every wifi_ parameter into the batch, so the
        // camera gets the complete wireless set at once.
        boolean wifiUpdateRequired = isWifiUpdateRequired(device);
        log.debug("wifiUpdateRequired: " + wifiUpdateRequired);
        
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            if (cameraSettings.containsKey(param.getName()) || param.getName().equals("wifi_enabled") 
                    || param.getName().equals("video_quality")) {
                // Force sends every known parameter whatever its stored remote value.
                if (force) {
                    params.add(param);
                } else if (wifiUpdateRequired && param.getName().startsWith("wifi_")) {
                    params.add(param);
                } else if (!param.getValue().equals(param.getRemoteValue())) {
                    params.add(param);
                }
            }
        }
        
        log.debug("params to update: " + params);
        return params;
    }
    
    /**
     * Ignores wifi_bssid, so a change to it alone does not resend the wireless group.
     */
    private boolean isWifiUpdateRequired(LanDeviceEntity device) {
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            if (param.getName().startsWith("wifi_") && !param.getName().equals("wifi_bssid") && !param.getValue().equals(param.getRemoteValue())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Parses a reply such as wireless_ssid='default' CRLF wireless_encrypt='0' into the map
     * {wireless_ssid=default, wireless_encrypt=0}. Returns an empty map for null.
     */
    private Map<String, String> parseResponse(String text) {
        if (text == null) {
            return Collections.emptyMap();
        }
        
        Map<String, String> settings = new HashMap<>();
        
        // Line breaks become token separators and single quotes are removed before splitting on
        // spaces.
        text = text.replace("\r\n", " ");
        text = text.replace("'", "");
        String[] params = text.split(" ");
        for (String param : params) {
            // A token without '=' is stored with a null value. Values are read from the text
            // between the first and second '='.
            String[] elements = param.split("=");
            String key = null;
            String value = null;
            if (elements.length > 0) {
                key = elements[0].trim();
            }
            if (elements.length > 1) {
                value = elements[1].trim();
            }
            settings.put(key, value);
        }
        return settings;
    }
    
    /**
     * Same search as the Collection overload, but without the null-name guard. It is chosen for
     * List arguments such as processingParams.
     */
    private LanDeviceParamEntity getParam(List<LanDeviceParamEntity> params, String name) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        
        for (LanDeviceParamEntity p : params) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Handles the reply to any request started from this class. A short "ok" body confirms a lone
     * parameter. Otherwise the parsed body confirms wifi_enabled, video_quality and each echoed
     * table setting. On failure, the values sent are rolled back to their remote values.
     */
    @Override
    public void processUpdatedSettingsResponse(LanDeviceEntity device, HTTPClientServiceResult response, List<LanDeviceParamEntity> processingParams) {
        log.debug("start processUpdateResponse(response=" + response + ", processingParams=" + processingParams);
        
        if (response.getResult() == HTTPClientServiceResult.Result.OK) {
            
            // Dedicated requests carry exactly one parameter. A body of "ok" is enough to accept
            // it without parsing.
            if (processingParams.size() == 1) {
                if (response.getBodyAsText().trim().equals("ok")) {
                    LanDeviceParamEntity processingParam = processingParams.get(0);
                    processingParam.setRemoteValue(processingParam.getValue());
                    lanDeviceParamDAO.updateLanDeviceParamWithTransaction(processingParam);
                    return;
                }
            }
            
            // A single-parameter request whose body is not "ok" falls through to the same parsing
            // as a combined request.
            Map<String, String> params = parseResponse(response.getBodyAsText());
            
            Boolean wifiEnabled = isWifiEnabled(processingParams);
            log.debug(">>>>>>>>>>>> wifiEnabled: " + wifiEnabled);
            
            // wifi_enabled only appears in the batch when it was part of the update.
            if (wifiEnabled != null) {
                LanDeviceParamEntity wifiEnabledParam = getParam(processingParams, "wifi_enabled");
                log.debug(">>>>>>>>>>>> wifiEnabledParam: " + wifiEnabledParam);

                // Switching Wi-Fi off is confirmed only if the camera echoes the defaults that
                // were sent, SSID "default" and encryption 0. Otherwise the requested value is
                // dropped and the old remote value put back.
                if (wifiEnabled == false) {
                    if ("default".equals(params.get("wireless_ssid")) && "0".equals(params.get("wireless_encrypt"))) {
                        wifiEnabledParam.setRemoteValue(wifiEnabledParam.getValue());
                    } else {
                        wifiEnabledParam.setValue(wifiEnabledParam.getRemoteValue());
                    }
                } else {
                    wifiEnabledParam.setRemoteValue(wifiEnabledParam.getValue());
                }
                
                // After a rollback the value can be null when no remote value was ever recorded.
                // It is then not saved.
                if (wifiEnabledParam.getValue() == null) {
                    log.warn("wifi_enabled value is null.");
                } else {
                    lanDeviceParamDAO.updateLanDeviceParamWithTransaction(wifiEnabledParam);
                }
            }
            
            // The device encoding is lowercased so it matches the keys appendVideoQuality wrote.
            // It must not be null.
            String codecType = device.getVideoEncoding().toLowerCase();
            
            // Any echoed MJPEG key means video_quality was in this batch. Its requested fps and
            // quality are compared with all four echoed values before being accepted.
            if (params.containsKey("videoin_c0_s0_mjpeg_maxframe") || 
                    params.containsKey("videoin_c0_s0_mjpeg_quant") ||
                    params.containsKey("videoin_c0_s1_mjpeg_maxframe") ||
                    params.containsKey("videoin_c0_s1_mjpeg_quant")) {
                LanDeviceParamEntity videoQualityParam = getParam(processingParams, "video_quality");
                VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
                
                if (isCorectVideoQualityUpdate(params, videoQuality, codecType)) {
                    videoQualityParam.setRemoteValue(videoQualityParam.getValue());
                } else {
                    videoQualityParam.setValue(videoQualityParam.getRemoteValue());
                }
                lanDeviceParamDAO.updateLanDeviceParamWithTransaction(videoQualityParam);
            }
            
            // Same check for the current codec's keys. When the codec is MJPEG the bitrate keys
            // are absent, but the maxframe keys match both blocks.
            if (params.containsKey("videoin_c0_s0_" + codecType + "_maxframe") || 
                    params.containsKey("videoin_c0_s0_" + codecType + "_bitrate") ||
                    params.containsKey("videoin_c0_s1_" + codecType + "_maxframe") ||
                    params.containsKey("videoin_c0_s1_" + codecType + "_bitrate")) {
                LanDeviceParamEntity videoQualityParam = getParam(processingParams, "video_quality");
                VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
                if (isCorectVideoQualityUpdate(params, videoQuality, codecType)) {
                    videoQualityParam.setRemoteValue(videoQualityParam.getValue());
                } else {
                    videoQualityParam.setValue(videoQualityParam.getRemoteValue());
                }
                lanDeviceParamDAO.updateLanDeviceParamWithTransaction(videoQualityParam);
            }
            
            // Every echoed key that maps back to a table setting updates that parameter's remote
            // value. Keys with no table entry, or with no matching parameter in this batch, are
            // ignored.
            for (Map.Entry<String, String> param : params.entrySet()) {
                log.debug("Processing response value: " + param.getKey() + "=" + param.getValue());
                
                SettingParam settingParam = getSettingsParamByCommand(param.getKey());
                if (settingParam != null) {
                    
                    // While Wi-Fi is being switched off, the echoed wireless values are the
                    // defaults that were sent, not the user's settings, so wifi_ parameters are
                    // skipped.
                    if (wifiEnabled == null || wifiEnabled || !settingParam.getName().startsWith("wifi_")) {
                        LanDeviceParamEntity deviceParam = getLanDeviceParamByName(processingParams, settingParam.getName());
                        log.debug("landeviceparamentity: " + deviceParam);
                        
                        if (deviceParam != null) {
                            String value = param.getValue() == null ? "" : param.getValue();
                            // An empty algorithm is ambiguous because NONE and WEP share it. The
                            // encryption parameter from the same batch decides: OPEN gives NONE,
                            // WEP gives WEP, and any other value leaves the remote value
                            // unchanged. This lookup assumes wifi_encryption is in the batch.
                            if (settingParam.getName().equals("wifi_alghoritm") && value.trim().isEmpty()) {
                                log.debug("processing wifi_alghoritm param with empty value.");
                                LanDeviceParamEntity encryptionParam = getLanDeviceParamByName(processingParams, "wifi_encryption");
                                if (encryptionParam.getValue().equals("OPEN")) {
                                    deviceParam.setRemoteValue("NONE");
                                } else if (encryptionParam.getValue().equals("WEP")) {
                                    deviceParam.setRemoteValue("WEP");
                                }
                                
                            } else {
                                // Trimmed, mapped back to the stored form, then decoded from %XX
                                // escapes.
                                String processingValue = unescape(settingParam.mapValue(value.trim()));
                                deviceParam.setRemoteValue(processingValue);
                            }
                            lanDeviceParamDAO.updateLanDeviceParamWithTransaction(deviceParam);
                        }
                    }
                }
            }
            
        } else {
            // Failed combined request: every parameter that was sent there, including wifi_enabled
            // and video_quality, gets its value reset to the remote value. Self-sendable ones are
            // left alone because they travel on their own requests.
            if (processingParams.size() > 1) {
                for (LanDeviceParamEntity param : processingParams) {
                    
                    SettingParam settingParam = cameraSettings.get(param.getName());
                    
                    if (settingParam == null || !settingParam.isSelfSendable()) {
                        log.debug("Restoring remote value " + param.getRemoteValue() + " for param name " + param.getName() + ".");
                        param.setValue(param.getRemoteValue());
                        lanDeviceParamDAO.updateLanDeviceParamWithTransaction(param);
                    }
                }
            } else {
                // Failure of a one-parameter request restores that parameter, whatever its name.
                LanDeviceParamEntity privacyButtonParam = processingParams.get(0);
                log.debug("Restoring remote value " + privacyButtonParam.getRemoteValue() + " for param name " + privacyButtonParam.getName() + ".");
                privacyButtonParam.setValue(privacyButtonParam.getRemoteValue());
                lanDeviceParamDAO.updateLanDeviceParamWithTransaction(privacyButtonParam);
            }
        }
    }
    
    /**
     * True only when all four echoed values are present, both frame rates equal the requested fps,
     * s0 equals the low quality and s1 the normal quality. For MJPEG the low and normal quality
     * are the same quant value.
     */
    private boolean isCorectVideoQualityUpdate(Map<String, String> params, VideoQuality videoQuality, String codecType) {
        if (params == null || params.isEmpty()) {
            log.debug("Params are null.");
            return false;
        }
        if (videoQuality == null) {
            log.debug("Video quality is null.");
            return false;
        }
        
        String fps = String.valueOf(videoQuality.getFps(codecType));
        String quality;
        String qualityLow;
        String fps1, fps2, quality1, quality2;
        if ("mjpeg".equals(codecType)) {
            qualityLow = quality = String.valueOf(videoQuality.getQualityMjpeg());
            
            fps1 = params.get("videoin_c0_s0_mjpeg_maxframe");
            fps2 = params.get("videoin_c0_s1_mjpeg_maxframe");
            quality1 = params.get("videoin_c0_s0_mjpeg_quant");
            quality2 = params.get("videoin_c0_s1_mjpeg_quant");
        } else {
            quality = String.valueOf(videoQuality.getBitrate(codecType));
            qualityLow = String.valueOf(videoQuality.getBitrateLow(codecType));
            
            fps1 = params.get("videoin_c0_s0_" + codecType + "_maxframe");
            fps2 = params.get("videoin_c0_s1_" + codecType + "_maxframe");
            quality1 = params.get("videoin_c0_s0_" + codecType + "_bitrate");
            quality2 = params.get("videoin_c0_s1_" + codecType + "_bitrate");
        }

        if (fps1 != null && fps2 != null && quality1 != null && quality2 != null) {
            if (fps1.equals(fps) && fps2.equals(fps) && quality1.equals(qualityLow) && quality2.equals(quality)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reverse lookup from camera key to table entry, limited to entries that are not
     * self-sendable. Returns null when nothing matches.
     */
    private SettingParam getSettingsParamByCommand(String command) {
        log.debug("start getSettingsParamByCommand(" + command + ")");
        for (SettingParam sp : cameraSettings.values()) {
            if (!sp.isSelfSendable()) {
                if (sp.getCommand().equals(command)) {
                    return sp;
                }
            }
        }
        log.debug("exit getSettingsParamByCommand(" + command + "): null");
        return null;
    }
    
    /**
     * Returns the first parameter with the given name, or null. Unlike getParam it throws on a
     * null collection.
     */
    private LanDeviceParamEntity getLanDeviceParamByName(Collection<LanDeviceParamEntity> params, String name) {
        log.debug("start getLanDeviceParamByName(" + name + ")");
        for (LanDeviceParamEntity p : params) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
    
    /**
     * Looked up on every request instead of being cached.
     */
    private HTTPClientService getHttpClientService() {
        return serviceFactory.getHttpClientService();
    }
    
    /**
     * Letters, digits and = _ @ * - + / . pass through unchanged. Every other character becomes
     * %25 followed by its hex code, so a space in "my net" gives my%2520net, which reads as %20
     * after one round of URL decoding.
     */
    private static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder response = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            if (isAllowedChar(currentChar)) {
                response.append(currentChar);
            } else {
                response.append(escape(currentChar));
            }
        }
        return response.toString();
    }
    
    /**
     * Prefixes the character code with the encoded percent sign %25.
     */
    private static String escape(char c) {
        return new StringBuilder("%25").append(charToHex(c)).toString();
    }
    
    /**
     * Lowercase hex with no zero padding, e.g. ',' gives 2c.
     */
    private static String charToHex(char c) {
        return Integer.toHexString(c);
    }
    
    private static boolean isAllowedChar(char c) {
        return c == '='
                || c == '_'
                || c == '@'
                || c == '*'
                || c == '-'
                || c == '+'
                || c == '/'
                || c == '.'
                || Character.isLetterOrDigit(c);
    }
    
    /**
     * Decodes each %XX pair of hex digits to the character it encodes, e.g. a%2Cb gives a,b. Text
     * without '%' is returned unchanged, and null text throws.
     */
    public static String unescape(String text) {
        if (!text.contains("%")) {
            return text;
        }
        
        // Distinct escape sequences are collected first, then each one is replaced everywhere in
        // the text.
        Pattern pattern = Pattern.compile("(%[0-9a-fA-F]{2})");
        Matcher matcher = pattern.matcher(text);
        Set<String> replacements = new HashSet<>();
        while (matcher.find()) {
            replacements.add(text.substring(matcher.start(), matcher.end()));
        }
        for (String replacement : replacements) {
            int charCode = Integer.parseInt(replacement.replace("%", ""), 16);
            text = text.replace(replacement, String.valueOf((char) charCode));
        }
        return text;
    }
    
    /**
     * True only when the device's has_videoclip_recording value is exactly "ON". A missing value
     * counts as false.
     */
    private boolean supportVideoClipRecording(LanDeviceEntity device) {
        String hasVideoclipRecording = device.getParamValue("has_videoclip_recording");
        if (hasVideoclipRecording != null && hasVideoclipRecording.equals("ON")) {
            return true;
        }
        return false;
    }
}
