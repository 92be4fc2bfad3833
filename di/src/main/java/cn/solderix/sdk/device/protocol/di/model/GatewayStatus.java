/*
 * Snapshot of a gateway's reported state: MAC, model, time, status and version, plus an update
 * version, update status and update progress. The parser binds JSON text to these snake_case
 * fields with fastjson.
 */
package cn.solderix.sdk.device.protocol.di.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GatewayStatus implements Serializable {

    private static final long serialVersionUID = 6350877369065125086L;

    private String mac;
    private String model;
    private long time;
    private String status;
    private String version;
    private String update_version;
    private String update_status;
    private Integer update_progress;

    public static GatewayStatus parseFromJson(String json) {
        return JSONObject.parseObject(json, GatewayStatus.class);
    }
}
