/*
 * Collects one connection statistic through setters and turns it into a JSON object with short
 * keys.
 */
package app.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsRecord {
    private String deviceModel = "";
    private String remoteIp = "";
    private int protocol= 0;
    private int status= 0;
    private long time = 0;

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Device model and remote IP are skipped when set to null, and every other field is always
     * written. The ts key is the time of this call in whole seconds, so 12345 ms gives 12; it is
     * separate from the tm value set by setTime. A JSONException is dropped, and the partly filled
     * object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tm", time);
            json.put("st", status);
            if (null != deviceModel) json.put("dm", deviceModel);
            json.put("pt", protocol);
            if (null != remoteIp) json.put("rip", remoteIp);
            json.put("ts", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
        }
        return json;
    }
}
