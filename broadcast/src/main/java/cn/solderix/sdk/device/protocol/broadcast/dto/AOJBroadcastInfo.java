/*
 * Holds one decoded device broadcast with header fields, a BigDecimal temperature, the receive
 * time and signal strength; Lombok generates every getter and setter.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Accessors come only from Lombok, so renaming a field renames its bean property too.
 */
@Getter
@Setter
public class AOJBroadcastInfo implements Serializable{
    private static final long serialVersionUID = -5290587756215971644L;
    private String mac;
    private Integer head;
    private Integer deviceType;
    private Integer cmd;
    private Integer times;
    private BigDecimal temperature;
    private Integer mode;

    private Date time;
    private Integer rssi;
}
