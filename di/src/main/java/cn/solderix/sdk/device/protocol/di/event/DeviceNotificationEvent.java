/*
 * Holds a notification value a device sent through a gateway, keyed by an integer handle, with
 * both MACs and a timestamp.
 */
package cn.solderix.sdk.device.protocol.di.event;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DeviceNotificationEvent implements Serializable {


    private static final long serialVersionUID = 6350877369065125086L;

    private int handle;
    private String gatewayMac;
    private String mac;
    private String value;

    private long timestamp;
}
