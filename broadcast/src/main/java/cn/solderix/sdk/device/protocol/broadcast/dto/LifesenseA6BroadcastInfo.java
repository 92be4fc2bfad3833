/*
 * Registration flag plus company and manufacturer ids for one device mac; registered is primitive,
 * so it defaults to false.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LifesenseA6BroadcastInfo implements Serializable{
    private static final long serialVersionUID = -5290587756215971644L;
    private String mac;
    private boolean registered;
    private Integer companyId;
    private Integer manufacturerId;

}
