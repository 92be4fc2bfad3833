/*
 * Decoded heart-rate reading; EWUtils copies its properties by name into HrRecordDetailDto, so
 * renaming a field here needs the same name kept in the subclass chain.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HrRecordDto implements Serializable {
    /**
     * hr is primitive, so unset means 0, which EWUtils treats as no reading and drops.
     */
    private static final long serialVersionUID = 1L;
    // 心率广播数据的关联的设备的mac地址
    private String mac;
    //心率
    private int hr;
    //最大心率
    private Integer hrMax;
    //卡路里
    private Integer calorie;
    //运动时间-秒
    private Integer seconds;
    //运动步数
    private Integer steps;
    //运动节奏
    private Integer cadence;
    //电池电量
    private Integer battery;


}
