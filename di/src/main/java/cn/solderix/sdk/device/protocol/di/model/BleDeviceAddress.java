/*
 * Holds a Bluetooth device address and its address type as plain strings; each connection-state
 * node nests one of these.
 */
package cn.solderix.sdk.device.protocol.di.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 蓝牙mac
 */
@Getter
@Setter
public class BleDeviceAddress implements Serializable {

    private static final long serialVersionUID = -5746645548506068184L;

    /**
     * MAC地址
     */
    private String bdaddr;
    /**
     * MAC地址类型
     */
    private String bdaddType;
}
