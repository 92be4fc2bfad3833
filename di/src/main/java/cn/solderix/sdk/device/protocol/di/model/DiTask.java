/*
 * Describes one DI task: its type code, a numeric status, its creation, update and expiry times in
 * milliseconds, and an untyped parameter object. The nested enums map status and type names to the
 * integer codes stored in those fields.
 */
package cn.solderix.sdk.device.protocol.di.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * DI任务
 */
@Getter
@Setter
public class DiTask implements Serializable {

    private static final long serialVersionUID = 2749413876218785642L;

    /**
     * 创建时间. ms
     */
    private long createTime = System.currentTimeMillis();

    /**
     * 任务类型
     */
    private int type;
    /**
     * 任务状态, 0待处理, 1进行中，2成功, 3失败
     */
    private int status;

    /**
     * 任务到期时间. ms
     */
    private long expireAt;

    /**
     * 任务更新时间. ms
     */
    private long updateTime;

    /**
     * 任务参数
     */
    private Object taskParams;


    public enum DiTaskStatus {
        待处理(0),
        进行中(1),
        成功(2),
        失败(3),
        ;

        int code;

        DiTaskStatus(int code) {
            this.code = code;
        }

        public Integer code() {
            return code;
        }
    }

    public enum DiTaskType {
        跳绳清零倒计时一分钟(1),
        同步MioPOD用户信息(2),
        激活MioPOD(3),
        拉取MioBand手环数据(4),
        拉取MioPOD数据(5),
        跳绳OTA(6),
        手环OTA(7),
        拉取跳绳数据(8),
        读取MioPOD电量(9),
        ;

        int code;

        DiTaskType(int code) {
            this.code = code;
        }

        public Integer code() {
            return code;
        }

        /**
         * Does a linear search over all constants, comparing the boxed code with equals, so only
         * an Integer argument can match. For example, parse(4) returns 拉取MioBand手环数据, while a Long
         * 4L or an unknown code returns null.
         */
        public static DiTaskType parse(Object code) {
            DiTaskType[] enums = DiTaskType.class.getEnumConstants();
            for (DiTaskType t : enums) {
                if (t.code().equals(code)) {
                    return t;
                }
            }
            return null;
        }
    }
}
