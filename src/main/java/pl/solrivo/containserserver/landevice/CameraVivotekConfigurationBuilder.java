/*
 * Collects camera device parameters as string key/value pairs and renders them for sending to a
 * camera. Callers create the builder, call any mix of setters, and then read the result as quoted
 * text lines, as a copied map, or as a setparam.cgi request URL. The setters write into one shared
 * map, so a later call that writes the same key replaces the earlier value. Keys that a setter
 * does not write are left as they were. getConfigurationUrl also removes user name and privilege
 * keys from that map, so the other outputs lose those keys once it has run.
 */
package pl.solrivo.containserserver.landevice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CameraVivotekConfigurationBuilder {

    /**
     * Authentication mode for WEP; setWepSecuredWifi writes its code to wireless_authmode.
     */
    public static enum WepAuthMode {
        OPEN("OPEN"),
        SHARED("SHARED");

        private String code;

        WepAuthMode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Each code is the string written to wireless_encrypt: OPEN gives "0" and WPA2 gives "3".
     */
    public static enum Encryption {
        OPEN("0"),
        WEP("1"),
        WPA("2"),
        WPA2("3");

        private String code;

        Encryption(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Written by name() into wireless_algorithm, so the device receives "TKIP" or "AES".
     */
    public static enum Algorithm {
        TKIP,
        AES
    }

    /**
     * Chooses which blocks setMotionDetection writes: NONE writes nothing, and PIR and MD both
     * write the shared event blocks and then their own trigger keys.
     */
    public static enum MotionDetection {
        NONE,
        PIR,
        MD
    }

    /**
     * Only EMPTY is tested by the constructor.
     */
    public static enum ConfigurationType {
        EMPTY,
        FACTORY,
        BELRABEX
    }

    /**
     * The single store behind every setter and output; values are kept as strings, and HashMap
     * gives no order to the output.
     */
    private Map<String, String> configuration = new HashMap<String, String>();

    /**
     * The lowercase code goes to the codectype keys of both streams.
     */
    public static enum VideoEncoding {
        MJPEG("mjpeg"),
        MPEG4("mpeg4");
        private String code;

        VideoEncoding(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The code is the value written to wireless_wlmode.
     */
    public static enum WlanMode {
        INFRASTRUCTURE("Infra"), AD_HOC("Adhoc");
        private String code;

        WlanMode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The map starts empty for every type, because the field initializer already creates an empty
     * map.
     */
    public CameraVivotekConfigurationBuilder(ConfigurationType type) {
        // The EMPTY type starts from a fresh configuration map
        if (type == ConfigurationType.EMPTY) {
            configuration = new HashMap<String, String>();
        }
    }

    public void setParam(String key, String value) {
        configuration.put(key, value);
    }

    public String getParam(String key) {
        return configuration.get(key);
    }

    public void removeParam(String key) {
        configuration.remove(key);
    }

    /**
     * With NONE nothing is written, and keys left by an earlier call stay in place. Otherwise
     * event 0 always has its server and snapshot keys written. The enabled flag only sets
     * event_i0_enable, so a disabled alarm still writes the full setup. For a device id "cam7",
     * the snapshot prefix becomes "cam7_", and the id is placed at the end of the event URL.
     */
    public void setMotionDetection(String deviceId, MotionDetection motionDetection, boolean enabled, String alarmUsername, String alarmPassword,
                                   int alarmLimit, boolean videoClipSupported, boolean videoClipEnabled, int videoClipDuration) {
        if (motionDetection != MotionDetection.NONE) {
            configuration.put("server_i0_name", "BELRABEX");
            configuration.put("server_i0_type", "http");
            configuration.put("server_i0_http_url", "http://belrabex.example:8080/app/events/motion/vivotek?id=" + deviceId);
            configuration.put("server_i0_http_username", alarmUsername);
            configuration.put("server_i0_http_passwd", alarmPassword);

            configuration.put("media_i0_name", "BELRABEX");
            configuration.put("media_i0_type", "snapshot");
            configuration.put("media_i0_snapshot_source", "1");
            configuration.put("media_i0_snapshot_prefix", deviceId + "_");
            configuration.put("media_i0_snapshot_datesuffix", "1");
            configuration.put("media_i0_snapshot_preevent", "0");
            configuration.put("media_i0_snapshot_postevent", "0");

            configuration.put("event_i0_enable", enabled ? "1" : "0");
            configuration.put("event_i0_priority", "1");
            configuration.put("event_i0_delay", String.valueOf(alarmLimit));

            configuration.put("event_i0_weekday", "127");
            configuration.put("event_i0_begintime", "00:00");
            configuration.put("event_i0_endtime", "24:00");

            configuration.put("event_i0_action_server_i0_enable", "1");
            configuration.put("event_i0_action_server_i0_media", "0");

            // Video clips use a second event and media slot (i1), and these are written only when
            // the device supports clips. alarmLimit is reused as the delay for this event.
            if (videoClipSupported) {
                configuration.put("event_i1_name", "BELRABEX_VIDEOCLIP");
                configuration.put("event_i1_enable", videoClipEnabled ? "1" : "0");
                configuration.put("event_i1_priority", "1");
                configuration.put("event_i1_delay", String.valueOf(alarmLimit));
                configuration.put("event_i1_inter", "1");
                configuration.put("event_i1_weekday", "127");
                configuration.put("event_i1_begintime", "00:00");
                configuration.put("event_i1_endtime", "24:00");

                configuration.put("event_i1_action_server_i0_enable", "1");
                configuration.put("event_i1_action_server_i0_media", "1");

                configuration.put("media_i1_name", "BELRABEX_VIDEOCLIP");
                configuration.put("media_i1_type", "videoclip");
                configuration.put("media_i1_videoclip_source", "1");
                configuration.put("media_i1_videoclip_preevent", "3");
                configuration.put("media_i1_videoclip_maxduration", String.valueOf(videoClipDuration));
                configuration.put("media_i1_videoclip_maxsize", "800");
                configuration.put("media_i1_videoclip_prefix", deviceId + "_");
            }
        }

        // The trigger keys come after the common block because they complete events 0 and 1
        // written above. MD also turns motion on for one window at 0,0 with size 320 by 240.
        if (motionDetection == MotionDetection.MD) {
            configuration.put("event_i0_name", "BELRABEX_MD");
            configuration.put("event_i0_trigger", "motion");
            configuration.put("event_i0_mdwin", "1");

            // The event 1 trigger is set only when event 1 was created above.
            if (videoClipSupported) {
                configuration.put("event_i1_trigger", "motion");
                configuration.put("event_i1_mdwin", "1");
            }

            configuration.put("motion_c0_enable", "1");
            configuration.put("motion_c0_win_i0_enable", "1");
            configuration.put("motion_c0_win_i0_name", "BELRABEX");
            configuration.put("motion_c0_win_i0_left", "0");
            configuration.put("motion_c0_win_i0_top", "0");
            configuration.put("motion_c0_win_i0_width", "320");
            configuration.put("motion_c0_win_i0_height", "240");
            configuration.put("motion_c0_win_i0_objsize", "20");
            configuration.put("motion_c0_win_i0_sensitivity", "80");
        } else if (motionDetection == MotionDetection.PIR) {
            configuration.put("event_i0_name", "BELRABEX_PIR");
            configuration.put("event_i0_trigger", "di");
            configuration.put("event_i0_di", "2");

            if (videoClipSupported) {
                configuration.put("event_i1_trigger", "di");
                configuration.put("event_i1_di", "2");
            }
        }
    }

    /**
     * Both streams get the same codec, frame rate and quant value; only their resolutions differ.
     */
    public void setVideoQuality(VideoEncoding videoEncoding, String lowRes, String highRes,
                                int fps, int quant) {
        configuration.put("videoin_c0_s0_codectype", videoEncoding.getCode());
        configuration.put("videoin_c0_s0_resolution", lowRes);
        configuration.put("videoin_c0_s1_codectype", videoEncoding.getCode());
        configuration.put("videoin_c0_s1_resolution", highRes);
        // Keys for the codec that was not chosen are not removed, so switching from MJPEG to MPEG4
        // leaves the mjpeg keys in the map.
        if (videoEncoding == VideoEncoding.MJPEG) {
            configuration.put("videoin_c0_s0_mjpeg_maxframe", String.valueOf(fps));
            configuration.put("videoin_c0_s0_mjpeg_quant", String.valueOf(quant));
            configuration.put("videoin_c0_s1_mjpeg_maxframe", String.valueOf(fps));
            configuration.put("videoin_c0_s1_mjpeg_quant", String.valueOf(quant));
        } else {
            configuration.put("videoin_c0_s0_mpeg4_maxframe", String.valueOf(fps));
            configuration.put("videoin_c0_s0_mpeg4_intraperiod", "1000");
            configuration.put("videoin_c0_s0_mpeg4_ratecontrolmode", "vbr");
            configuration.put("videoin_c0_s0_mpeg4_quant", String.valueOf(quant));
            configuration.put("videoin_c0_s1_mpeg4_maxframe", String.valueOf(fps));
            configuration.put("videoin_c0_s1_mpeg4_intraperiod", "1000");
            configuration.put("videoin_c0_s1_mpeg4_ratecontrolmode", "vbr");
            configuration.put("videoin_c0_s1_mpeg4_quant", String.valueOf(quant));
        }
    }

    /**
     * Writes no key or algorithm values, and does not remove ones left by an earlier WEP or WPA
     * call. A null channel becomes the text "null" through String.valueOf(Object).
     */
    public void setNoneSecuredWifi(String ssid, WlanMode wlanMode, Integer channel) {
        configuration.put("wireless_ssid", ssid);
        configuration.put("wireless_wlmode", wlanMode.getCode());
        configuration.put("wireless_channel", String.valueOf(channel));
        configuration.put("wireless_txrate", "0");
        configuration.put("wireless_encrypt", Encryption.OPEN.getCode());
    }

    /**
     * All four key slots are written even when null; wireless_keyselect takes the index string as
     * given.
     */
    public void setWepSecuredWifi(String ssid, WlanMode wlanMode, Integer channel, WepAuthMode wepAuthMode,
                                  String wepKeyLength, String wepKeyFormat, String wepKeyIndex, String key1,
                                  String key2, String key3, String key4) {
        configuration.put("wireless_ssid", ssid);
        configuration.put("wireless_wlmode", wlanMode.getCode());
        configuration.put("wireless_channel", String.valueOf(channel));
        configuration.put("wireless_txrate", "0");
        configuration.put("wireless_encrypt", Encryption.WEP.getCode());
        configuration.put("wireless_authmode", wepAuthMode.getCode());
        configuration.put("wireless_keylength", wepKeyLength);
        configuration.put("wireless_keyformat", wepKeyFormat);
        configuration.put("wireless_keyselect", String.valueOf(wepKeyIndex));
        configuration.put("wireless_key1", key1);
        configuration.put("wireless_key2", key2);
        configuration.put("wireless_key3", key3);
        configuration.put("wireless_key4", key4);
    }

    /**
     * The caller chooses the encryption, so any Encryption value, including OPEN, is written as
     * given.
     */
    public void setWpaSecuredWifi(String ssid, WlanMode wlanMode, Integer channel, Encryption encryption,
                                  Algorithm algorithm, String preSharedKey) {
        configuration.put("wireless_ssid", ssid);
        configuration.put("wireless_wlmode", wlanMode.getCode());
        configuration.put("wireless_channel", String.valueOf(channel));
        configuration.put("wireless_txrate", "0");
        configuration.put("wireless_encrypt", encryption.getCode());
        configuration.put("wireless_algorithm", algorithm.name());
        configuration.put("wireless_presharedkey", preSharedKey);
    }


    /**
     * The single-field setters below change one wireless key and leave the rest of the setup
     * alone.
     */
    public void setWifiSsid(String ssid) {
        configuration.put("wireless_ssid", ssid);
    }

    public void setWifiWlanMode(WlanMode wlanMode) {
        configuration.put("wireless_wlmode", wlanMode.getCode());
    }

    public void setWifiWlanChannel(int channel) {
        configuration.put("wireless_channel", String.valueOf(channel));
    }

    public void setWifiEncryption(Encryption encryption) {
        configuration.put("wireless_encrypt", encryption.getCode());
    }

    public void setWifiAlgorithm(Algorithm algorithm) {
        configuration.put("wireless_algorithm", algorithm.name());
    }

    public void setWifiPreSharedKey(String preSharedKey) {
        configuration.put("wireless_presharedkey", preSharedKey);
    }

    /**
     * Stored as "1" or "0" under a capability key.
     */
    public void setWifiSupported(boolean supported) {
        configuration.put("capability_network_wireless", supported ? "1" : "0");
    }

    public void setSystemLedOff(String value) {
        configuration.put("system_ledoff", value);
    }

    public void setPanSpeed(int value) {
        configuration.put("camctrl_c0_panspeed", String.valueOf(value));

    }

    public void setTiltSpeed(int value) {
        configuration.put("camctrl_c0_tiltspeed", String.valueOf(value));
    }

    /**
     * The admin account name is fixed to "root" in slot 0, and only the password comes from the
     * caller.
     */
    public void setAdminUser(String password) {
        configuration.put("security_user_i0_name", "root");
        configuration.put("security_user_i0_pass", password);
        configuration.put("security_user_i0_privilege", "admin");
    }

    /**
     * A null password leaves any earlier security_user_i1_pass value in place instead of clearing
     * it.
     */
    public void setViewerUser(String username, String password) {
        configuration.put("security_user_i1_name", username);
        if (password != null) configuration.put("security_user_i1_pass", password);
        configuration.put("security_user_i1_privilege", "view");
    }

    public void setSupportedResolutions(String resolutions) {
        configuration.put("capability_videoin_resolution", resolutions);
    }

    public void setPirCount(int count) {
        configuration.put("capability_npir", String.valueOf(count));
    }

    public void setPtzSupport(String support) {
        configuration.put("capability_ptzenabled", support);
    }

    /**
     * Stores 1 or 0 through setPirCount, so true writes capability_npir as "1".
     */
    public void setPirSupported(boolean supported) {
        setPirCount(supported ? 1 : 0);
    }

    /**
     * Supported writes "0", which overwrites the "1" from setMotionDetection(MD) if called after
     * it. Unsupported removes the key altogether.
     */
    public void setMotionDetectionSupported(boolean supported) {
        if (supported) {
            configuration.put("motion_c0_enable", "0");
        } else {
            configuration.remove("motion_c0_enable");
        }
    }

    public void setModel(String model) {
        configuration.put("system_info_modelname", model);
    }

    public void setAudioMuteEnabled(boolean enabled) {
        configuration.put("audioin_c0_mute", enabled ? "1" : "0");
    }

    /**
     * Each entry becomes key='value' followed by a newline; for example a model "X1" gives
     * system_info_modelname='X1'. A null value appears as null. This gives the same text as
     * getUpdateResponse("\n").
     */
    public String getConfigurationText() {
        StringBuilder body = new StringBuilder();

        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            body.append(entry.getKey()).append("='").append(entry.getValue()).append("'\n");
        }

        return body.toString();
    }

    /**
     * Returns a copy, so the caller can change it without affecting later outputs.
     */
    public Map<String, String> getConfiguration() {
        Map<String, String> res = new HashMap<>();

        res.putAll(configuration);

        return res;
    }

    /**
     * The format matches getConfigurationText, except that the caller chooses the line separator.
     */
    public String getUpdateResponse(String lineSeparator) {
        StringBuilder body = new StringBuilder();

        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            body.append(entry.getKey()).append("='").append(entry.getValue()).append("'").append(lineSeparator);
        }

        return body.toString();
    }

    /**
     * Removes these keys from the shared map itself, not only from the URL, so later text or map
     * output also lacks them. The passwords stay in the map.
     */
    public String getConfigurationUrl(String username, String password, String ip, int port) {
        configuration.remove("security_user_i0_name");
        configuration.remove("security_user_i0_privilege");

        configuration.remove("security_user_i1_name");

        StringBuilder body = new StringBuilder();

        // The credentials are percent-encoded into the user info part; ip and port go in
        // unchanged.
        body.append("http://").append(encode(username)).append(":").append(encode(password)).append("@");
        body.append(ip).append(":").append(port).append("/cgi-bin/admin/setparam.cgi?");

        // Keys go in raw and values are encoded, and each pair ends with an ampersand.
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            body.append(entry.getKey()).append("=").append(encode(entry.getValue())).append("&");
        }

        // Drop the trailing separator
        body.delete(body.length() - 1, body.length());

        return body.toString();
    }

    /**
     * String.valueOf turns null into "null" before encoding. URLEncoder writes spaces as "+" and a
     * literal plus as %2B, so the replace only affects spaces: "a b+c" becomes a%20b%2Bc.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
