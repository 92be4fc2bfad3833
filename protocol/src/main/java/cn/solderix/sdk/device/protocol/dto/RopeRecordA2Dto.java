package cn.solderix.sdk.device.protocol.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 跳绳记录实体
 */
@Setter
@Getter
public class RopeRecordA2Dto implements Serializable {
    /**
     * Changing this value makes instances serialized under the current value fail to deserialize.
     */
    private static final long serialVersionUID = -659438581357048831L;

    /**
     * 倒计时模式
     */
    public static final int COUNT_DOWN_TIME_MODE = 0;
    /**
     * 倒计数模式
     */
    public static final int COUNT_DOWN_MODE = 1;
    /**
     * 自由模式
     */
    public static final int FREE_MODE = 2;
    /**
     * 累计总数模式
     */
    public static final int ACCUMULATIVE_TOTAL_MODE = 3;

    /**
     * MAC
     */
    private String mac;
    /**
     * 跳绳次数
     */
    private int nums;
    /**
     * 模式，取值见上方模式常量
     */
    private int mode;
    /**
     * 状态
     */
    private int status;
    /**
     * 时间
     */
    private long time;
    /**
     * 历史跳绳次数
     */
    private List<Integer> historyNums;
    /**
     * 每个历史记录内，绊绳次数
     */
    private List<Integer> historyTripWireNums;
}
