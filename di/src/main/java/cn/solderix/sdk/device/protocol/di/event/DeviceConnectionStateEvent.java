/*
 * Carries one device's connection change reported through a gateway: the gateway MAC, the device
 * MAC, a timestamp and a two-value state. The static method builds an instance from JSON text
 * through JsonUtils.
 */
package cn.solderix.sdk.device.protocol.di.event;

import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DeviceConnectionStateEvent implements Serializable {

    private static final long serialVersionUID = 6350877369065125086L;

    private String gatewayMac;
    private String mac;
    private long timestamp;
    private ConnectionState state;

    public static DeviceConnectionStateEvent parseFromJson(String json) {
        return JsonUtils.toBean(json, DeviceConnectionStateEvent.class);
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
    }
}
