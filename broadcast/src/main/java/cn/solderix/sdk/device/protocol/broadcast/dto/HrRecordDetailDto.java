/*
 * Adds to a decoded heart-rate reading the batch time and the rssi, which stays null when the
 * gateway omitted it.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HrRecordDetailDto extends HrRecordDto {
    private static final long serialVersionUID = -4829419146555926352L;
    private Date time;
    private Integer rssi;
}
