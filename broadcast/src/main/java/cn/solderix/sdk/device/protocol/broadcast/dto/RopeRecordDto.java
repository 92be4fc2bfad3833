/*
 * Decoded jump-rope broadcast: live count and seconds, mode and its targets, sensor segment data,
 * history and battery. EWUtils copies it by property name into RopeRecordDetailDto.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeRecordDto implements Serializable {
    private static final long serialVersionUID = -677287897375356510L;
    /**
     * Values for the mode field; since mode is a primitive int, an unset mode reads as 0, which is
     * COUNT_DOWN_TIME_MODE.
     */
    public static final int COUNT_DOWN_TIME_MODE = 0;
    public static final int COUNT_DOWN_MODE = 1;
    public static final int FREE_MODE = 2;
    public static final int ACCUMULATIVE_TOTAL_MODE = 3;

    //设备mac地址
    private String mac;
    //实时次数
    private int nums;
    // 历史时间
    private Integer totalTime;
    //实时秒数
    private Integer seconds;
    //运动模式：0-倒计时时间模式、1-倒计时次数模式、2-自由模式、3-累计次数模式
    private int mode;
    //设定时间（秒）
    private Integer totalTimeSetting;
    //设定次数
    private Integer numsSetting;
    //当前会话的结束标记
    private boolean end;
    //开始时间
    private long beginTime;
    //历史有效时间
    private Integer effectiveTime;

    // 传感单位部分
    // 前段的遮挡时间
    private Integer frontTripWire;
    // 前段的总次数
    private Integer frontNums;
    // 中段的遮挡时间
    private Integer middleTripWire;
    // 中段的总次数
    private Integer middleNums;
    // 后段的遮挡时间
    private Integer backTripWire;
    // 后段的总次数
    private Integer backNums;
    // 历史次数
    private List<Integer> historyNums;
    // 历史遮挡时间
    private List<Integer> historyTripWireNums;
    //电池
    private Integer battery;

}
