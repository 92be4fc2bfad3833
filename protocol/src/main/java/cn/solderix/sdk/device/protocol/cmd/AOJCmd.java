/*
 * Turns BLE notifications from an AOJ blood-oxygen or temperature device into command objects, and
 * builds the outgoing temperature command. fromCmdData copies the bytes into a buffer and switches
 * on the first byte. 0x80 and 0x81 frames are decoded in place. 0xAA frames skip a device-type
 * byte and hand the rest to AOJCmd0xC1.fromBytes when the command byte is 0xC1. Every method that
 * takes a buffer from ByteBufUtils releases it in finally, on both the success and the exception
 * path. AOJCmd0xD1.toHex writes the fixed frame and appends an XOR check byte from getVerifyCode.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * AOJ 设备蓝牙指令（血氧、体温）
 */
@Slf4j
public class AOJCmd {
    public static final String MAIN_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_WRITE_CHARACTERISTIC_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_NOTIFY_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * True only when both the service and the characteristic match the main notify pair, so
     * notifications on other characteristics of the same service are rejected.
     */
    public static boolean isAOJNotify(String service, String characteristic) {
        return UUIDUtils.isSameBleUUID(MAIN_SERVICE_UUID, service)
                && UUIDUtils.isSameBleUUID(MAIN_NOTIFY_CHARACTERISTIC_UUID, characteristic);
    }

    /**
     * Returns null for an unknown head byte or an unknown 0xAA command. Any read failure is logged
     * and rethrown as a RuntimeException, for example a 0xAA frame with fewer than three bytes.
     */
    public static IAOJCmd fromCmdData(byte[] notifyData) {
        ByteBuf byteBuf = null;

        try {
            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeBytes(notifyData);

            int head = byteBuf.readUnsignedByte();
            switch (head) {
                case 0xAA: {
                    // Read only to move past this byte; its value plays no part in the dispatch.
                    int deviceType = byteBuf.readUnsignedByte();

                    int cmd = byteBuf.readUnsignedByte();
                    switch (cmd) {
                        case 0xC1:
                            // Passes everything after the three header bytes. fromBytes uses the
                            // first four and ignores any trailing bytes.
                            return AOJCmd0xC1.fromBytes(ByteBufUtil.getBytes(byteBuf));

                        default:
                            break;
                    }
                    break;
                }

                case 0x80: {
                    AOJCmd0x80 cmd = new AOJCmd0x80();
                    // 12 is ten waveform samples plus a battery byte and a check byte. With a
                    // shorter payload the object comes back with a null waveform and zero battery
                    // and verifyCode. The check byte is stored but not compared.
                    if (byteBuf.readableBytes() >= 12) {
                        List<Integer> plethysmography = new ArrayList<>();
                        cmd.setPlethysmography(plethysmography);
                        for (int i = 0; i < 10; i++) {
                            plethysmography.add((int) byteBuf.readUnsignedByte());
                        }

                        cmd.setBattery(byteBuf.readUnsignedByte());
                        cmd.setVerifyCode(byteBuf.readUnsignedByte());
                    }
                    return cmd;
                }

                case 0x81: {
                    AOJCmd0x81 cmd = new AOJCmd0x81();
                    // The three bytes are pulse, saturation and PI, in that order. A raw PI byte
                    // of 25 becomes 2.5. Division by 10 always terminates, so BigDecimal.divide
                    // cannot throw here.
                    if (byteBuf.readableBytes() >= 3) {
                        cmd.setPulse(byteBuf.readUnsignedByte());// 脉率
                        cmd.setOxygenSaturation(byteBuf.readUnsignedByte());// 血氧饱和度
                        cmd.setPi(new BigDecimal(byteBuf.readUnsignedByte()).divide(new BigDecimal(10)));// PI数据 perfusion index, 保留一位小数
                    }
                    return cmd;
                }

            }

        } catch (Exception e) {
            log.warn(JsonUtils.toJson(e));
            throw new RuntimeException(e);
        } finally {
            ByteBufUtils.release(byteBuf);
        }

        return null;
    }

    public static interface IAOJCmd {
        int getHead();

        default Integer getCmd() {
            return null;
        }

        default Integer getDeviceType() {
            return null;
        }

        default String toHex() {
            return null;
        }

        /**
         * XORs the signed bytes after they are widened to int. For 0x01, 0xD1, 0x00 this gives 1 ^
         * -47 = -48 (0xFFFFFFD0). writeByte keeps only the low eight bits, 0xD0, so the sign
         * extension is harmless when the result is written to a buffer.
         */
        default Integer getVerifyCode(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return null;
            } else {
                int code = 0;
                for (byte aByte : bytes) {
                    code = code ^ aByte;
                }
                return code;
            }
        }
    }

    /**
     * 体积波图与电量上传
     */
    @Getter
    @Setter
    public static class AOJCmd0x80 implements IAOJCmd {
        private int head = 0x80;

        private List<Integer> plethysmography;// 体积波图
        private int battery;// 电池等级
        private int verifyCode;// 校验码

        public int getHead() {
            return head;
        }
    }

    /**
     * 脉率血氧上传
     */
    @Getter
    @Setter
    public static class AOJCmd0x81 implements IAOJCmd {
        private int head = 0x81;

        private int pulse;// 脉率
        private int oxygenSaturation;// 血氧饱和度
        private BigDecimal pi;// PI数据 perfusion index, 保留一位小数

        public int getHead() {
            return head;
        }
    }

    /**
     * Shared base for 0xAA-framed commands, with a fixed device type of 0x01. Subclasses supply
     * the command byte.
     */
    public static class AOJCmd0xAA implements IAOJCmd {

        @Override
        public int getHead() {
            return 0xAA;
        }

        @Override
        public Integer getDeviceType() {
            return 0x01;
        }
    }

    /**
     * 体温下发.
     */
    public static class AOJCmd0xD1 extends AOJCmd0xAA {

        public AOJCmd0xD1() {
        }

        @Override
        public Integer getCmd() {
            return 0xD1;
        }

        @Override
        public String toHex() {
            ByteBuf byteBuf = null;
            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeByte(getHead());
                byteBuf.writeByte(getDeviceType());
                byteBuf.writeByte(getCmd());
                byteBuf.writeByte(0x00);

                // Takes every byte except the head, because the check covers only device type,
                // command and the zero byte. getBytes leaves the reader index at 0, so hexDump
                // still outputs the whole frame, "aa01d100d0".
                byte[] toVerifyBytes = new byte[byteBuf.readableBytes() - 1];
                byteBuf.getBytes(1, toVerifyBytes);

                Integer verifyCode = getVerifyCode(toVerifyBytes);
                byteBuf.writeByte(verifyCode);

                return ByteBufUtil.hexDump(byteBuf);
            } catch (Exception e) {
                throw e;
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * 接收体温值.
     */
    @Getter
    @Setter
    public static class AOJCmd0xC1 extends AOJCmd0xAA {

        private int times;// 包次数
        private BigDecimal temperature;// 体温值 保留两位 如:3650 温度为36.50度
        private int mode;// 体温模式

        @Override
        public Integer getCmd() {
            return 0xC1;
        }

        /**
         * The body is times (1 byte), temperature (unsigned big-endian short) and mode (1 byte),
         * so at least four bytes are needed, otherwise null. Bytes 0x0E 0x42 give 3650, which
         * becomes 36.5.
         */
        public static AOJCmd0xC1 fromBytes(byte[] body) {
            if (body == null || body.length < 4) {
                return null;
            }

            AOJCmd0xC1 cmd = new AOJCmd0xC1();

            ByteBuf byteBuf = null;
            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(body);

                cmd.setTimes(byteBuf.readUnsignedByte());
                cmd.setTemperature(new BigDecimal(byteBuf.readUnsignedShort()).divide(new BigDecimal(100)));
                cmd.setMode(byteBuf.readUnsignedByte());

            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }

            return cmd;
        }
    }

}
