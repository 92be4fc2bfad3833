/*
 * Pairs a typed MioPODCmd request-or-ack payload with the gateway and device MACs and a time
 * value, instead of raw bytes.
 */
package cn.solderix.sdk.device.protocol.di.event;

import cn.solderix.sdk.device.protocol.cmd.MioPODCmd;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MioPODRequestOrAckEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String gatewayMac;
    private String mac;
    private MioPODCmd.RequestOrAckData data;

    private long time;
}
