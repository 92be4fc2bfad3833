/*
 * Decodes notification payloads from a pulse oximeter over BLE. isAOJNotify decides whether a
 * service/characteristic pair is this device's notify channel. fromCmdData copies the bytes into a
 * pooled buffer, reads the first unsigned byte as the command code and builds the matching result
 * object, or null for unknown codes. The buffer is released in the finally block on every exit.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 脉率血氧仪 AOJ 版本
 */
@Slf4j
public class PulseOximeterAOJCmd {

    /* 主蓝牙服务 UUID */
    public static final String MAIN_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";

    /* 主写入特征 UUID */
    public static final String MAIN_WRITE_CHARACTERISTIC_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";

    /* 主通知特征 UUID */
    public static final String MAIN_NOTIFY_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * True only when both the service and the notify characteristic match; the write
     * characteristic is not considered.
     */
    public static boolean isAOJNotify(String service, String characteristic) {
        return UUIDUtils.isSameBleUUID(PulseOximeterAOJCmd.MAIN_SERVICE_UUID, service)
                && UUIDUtils.isSameBleUUID(PulseOximeterAOJCmd.MAIN_NOTIFY_CHARACTERISTIC_UUID, characteristic);
    }

    /**
     * A payload too short for its command still returns an object with only cmd set, so callers
     * get a null list or zero fields. An empty array fails on the first read and surfaces as a
     * RuntimeException.
     */
    public static IPulseOximeterAOJCmd fromCmdData(byte[] notifyData) {

        ByteBuf byteBuf = null;
        try {
            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeBytes(notifyData);

            // 命令字
            int cmdCode = byteBuf.readUnsignedByte();

            switch (cmdCode) {
                case 0x80: {
                    PulseOximeterAOJCmd0x80 cmd = new PulseOximeterAOJCmd0x80();

                    // 10 字节波形数据, 电量, 校验码
                    if (byteBuf.readableBytes() >= 12) {
                        List<Integer> plethysmography = new ArrayList<>();
                        cmd.setPlethysmography(plethysmography);
                        for (int i = 0; i < 10; i++) {
                            plethysmography.add((int) byteBuf.readUnsignedByte());
                        }
                        cmd.setBattery(byteBuf.readUnsignedByte());
                        // The check byte is stored as read; nothing here verifies it.
                        cmd.setVerifyCode(byteBuf.readUnsignedByte());
                    }
                    return cmd;
                }
                case 0x81: {
                    PulseOximeterAOJCmd0x81 cmd = new PulseOximeterAOJCmd0x81();

                    if (byteBuf.readableBytes() >= 3) {
                        cmd.setPulse(byteBuf.readUnsignedByte());
                        cmd.setOxygenSaturation(byteBuf.readUnsignedByte());
                        // Raw 25 becomes 2.5; dividing an integer by 10 always terminates, so
                        // BigDecimal.divide cannot throw here.
                        cmd.setPi(new BigDecimal(byteBuf.readUnsignedByte()).divide(new BigDecimal(10)));
                    }
                    return cmd;
                }
                default: {
                    return null;
                }
            }
        } catch (Exception e) {
            log.warn(JsonUtils.toJson(e));
            throw new RuntimeException(e);
        } finally {
            ByteBufUtils.release(byteBuf);
        }
    }

    /**
     * Lets callers branch on getCmd() before casting to the concrete class.
     */
    public interface IPulseOximeterAOJCmd {
        int getCmd();
    }

 /*
  * 脉率血氧仪 脉率数据
  *
  * 指令: 0x81
  *
  * 0x81, 脉率, 血氧浓度, 脉率变异指数
  * 脉率: 每分钟脉冲次数
  * 血氧浓度: 单位: (SpO2)%
  * 脉率变异指数: 原始值/10
  */
    @Getter
    @Setter
    public static class PulseOximeterAOJCmd0x81 implements IPulseOximeterAOJCmd {

        /**
         * The constructor fixes cmd, so getCmd() reports 0x81 even when the payload was too short
         * to fill the other fields.
         */
        public PulseOximeterAOJCmd0x81() {
            cmd = 0x81;
        }

        private int cmd;
        private int pulse;
        private int oxygenSaturation;
        private BigDecimal pi;

    }

    @Getter
    @Setter
    public static class PulseOximeterAOJCmd0x80 implements IPulseOximeterAOJCmd {

        public PulseOximeterAOJCmd0x80() {
            cmd = 0x80;
        }

        private int cmd;
        /**
         * Stays null when fewer than 12 bytes follow 0x80.
         */
        private List<Integer> plethysmography;
        private int battery;
        private int verifyCode;

    }
}
