/*
 * Wraps one MioBandCmd transport-layer data payload from a device through a gateway, tagged with
 * the gateway MAC, the device MAC and a timestamp.
 */
package cn.solderix.sdk.device.protocol.di.event;

import cn.solderix.sdk.device.protocol.cmd.MioBandCmd;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 手环透传数据传输事件
 */
@Getter
@Setter
@NoArgsConstructor
public class MioBandTransportLayerDataEvent implements Serializable {

    private static final long serialVersionUID = 6350877369065125086L;

    private String gatewayMac;
    private String mac;

    private MioBandCmd.TransportLayerData transportLayerData;

    private long timestamp;

}
