/*
 * Carries an OTA command response from a MioBand device via a gateway. The response is held both
 * as a typed MioBandCmd response and as a separate JSON string, with a timestamp.
 */
package cn.solderix.sdk.device.protocol.di.event;

import cn.solderix.sdk.device.protocol.cmd.MioBandCmd;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 手环Ota事件
 */
@Getter
@Setter
@NoArgsConstructor
public class MioBandOtaEvent implements Serializable {

    private static final long serialVersionUID = 6350877369065125086L;

    private String gatewayMac;
    private String mac;

    private MioBandCmd.OtaCmdData.OtaCmdResponse response;

    private String responseJson;

    private long timestamp;

}
