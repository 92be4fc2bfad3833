/*
 * Pairs a device mac with a uuid string; Lombok supplies the accessors.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description: 心率传输实体类
 */
@Getter
@Setter
public class YanHeBandRecordDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mac;
    private String uuid;
}
