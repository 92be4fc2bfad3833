/*
 * Extends a decoded rope record with the batch time and an rssi that stays null when absent.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeRecordDetailDto extends RopeRecordDto {
    private static final long serialVersionUID = 8898125480140675631L;

    private Date time;

    private Integer rssi;
}
