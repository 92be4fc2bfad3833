/*
 * Records a gateway going online or offline, with its model, a timestamp and whether the report
 * came via AC or MQTT. The static method maps JSON text onto these fields with fastjson.
 */
package cn.solderix.sdk.device.protocol.di.event;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GatewayStateEvent implements Serializable {

    private static final long serialVersionUID = 6350877369065125086L;

    private String gatewayMac;
    private String model;
    private long timestamp;
    private State state;
    private GatewaySource source;

    public static GatewayStateEvent parseFromJson(String json) {
        return JSONObject.parseObject(json, GatewayStateEvent.class);
    }

    public enum State {
        ONLINE,
        OFFLINE,
    }

    public enum GatewaySource {
        AC,
        MQTT,
    }
}
