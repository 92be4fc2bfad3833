/*
 * Holds a raw byte payload from a MioPOD device via a gateway, along with its command code, a sid
 * value and a time field.
 */
package cn.solderix.sdk.device.protocol.di.event;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MioPODMessageEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String gatewayMac;
    private String mac;
    private byte[] data;

    private int miopodCmd;
    private int sid;
    private long time;
}
