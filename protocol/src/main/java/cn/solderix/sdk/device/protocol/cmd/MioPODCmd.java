/*
 * Builds and parses the byte frames exchanged with a Bluetooth LE device over one service and its
 * get, post and push characteristics. Short control requests (identification, pairing, disconnect,
 * device info) are encoded as a single RequestOrAckData hex frame, which for the pairing requests
 * carries a protobuf MasterReq. Larger protobuf payloads (sync info, shake settings) go through
 * splitBlobData, which appends a CRC16/XMODEM checksum and cuts the result into BlobData packets
 * of at most 18 payload bytes. Each packet is turned into hex by its own toHex, and incoming hex
 * is read back by the two parseFromHex methods. Every builder first checks that sid fits the two
 * bits both frame headers reserve for it.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.hutool.core.io.checksum.CRC16;
import cn.hutool.core.io.checksum.crc16.CRC16XModem;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.HexUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.Gender;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.IMMethod;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.ShakeSetting;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.SynInfo;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.TargetInfo;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.UserInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * miopod
 *
 */
public class MioPODCmd {

    /**
     * Default randM value sent by the single-argument identification, pair and disconnect
     * overloads.
     */
    private static final String RANDOM_STR = "123456";

    /**
     * Service UUID both notify checks match against; the characteristic UUIDs below are compared
     * alongside it.
     */
    public final static String SERVICE_UUID = "0000a601-0000-1000-8000-00805f9b34fb";

    /**
     * In each of the get, post and push groups the open-notify write handle is one above the
     * notify handle, here 0x33 and 0x34.
     */
    public final static int GET_WRITE_HANDLE = 0x31;
    public final static String GET_WRITE_UUID = "0000a623-0000-1000-8000-00805f9b34fb";
    public final static int GET_OPEN_NOTIFY_WRITE_HANDLE = 0x34;
    public final static int GET_NOTIFY_HANDLE = 0x33;
    public final static String GET_NOTIFY_UUID = "0000a620-0000-1000-8000-00805f9b34fb";

    public final static int POST_WRITE_HANDLE = 0x36;
    public final static String POST_WRITE_UUID = "0000a624-0000-1000-8000-00805f9b34fb";
    public final static int POST_OPEN_NOTIFY_WRITE_HANDLE = 0x39;
    public final static int POST_NOTIFY_HANDLE = 0x38;
    public final static String POST_NOTIFY_UUID = "0000a621-0000-1000-8000-00805f9b34fb";

    public final static int PUSH_WRITE_HANDLE = 0x3B;
    public final static String PUSH_WRITE_UUID = "0000a625-0000-1000-8000-00805f9b34fb";
    public final static int PUSH_OPEN_NOTIFY_WRITE_HANDLE = 0x3E;
    public final static int PUSH_NOTIFY_HANDLE = 0x3D;
    public final static String PUSH_NOTIFY_UUID = "0000a622-0000-1000-8000-00805f9b34fb";

    /**
     * Values written into the oid byte of a frame; PAIR_CMD is shared by identification, pair and
     * disconnect, which differ only in the protobuf request enum they carry.
     */
    public final static int PAIR_CMD = 0x50;
    public final static int REAL_TIME_DATA_CMD = 0x51;
    public final static int RESTING_DATA_CMD = 0x52;
    public final static int RHR_RECORD_CMD = 0x53;
    public final static int DAY_STATISTIC_CMD = 0x54;
    public final static int WORKOUT_STATISTIC_CMD = 0x55;
    public final static int RECORD_INFO_CMD = 0x56;
    public final static int SYN_RECORD_PROGRESS_CMD = 0x57;

    //request
    public final static int SYN_INFO_CMD = 0x58;
    /**
     * Used as the oid of every packet shakeSetting produces; DEVICE_INFO_CMD is sent as a bare
     * two-byte request.
     */
    public final static int SHAKE_SETTING_CMD = 0x59;
    public final static int DEVICE_INFO_CMD = 0x5A;


    /**
     * True only when the service matches and the characteristic is the get or the push notify
     * UUID; comparison is delegated to UUIDUtils.isSameBleUUID.
     */
    public static boolean isMioPODPushOrGetNotify(String serviceUUID, String charaUUID){

        boolean  isServiceUUID = UUIDUtils.isSameBleUUID(SERVICE_UUID, serviceUUID);

        boolean  isNotifyUUID = UUIDUtils.isSameBleUUID(GET_NOTIFY_UUID, charaUUID) || UUIDUtils.isSameBleUUID(PUSH_NOTIFY_UUID, charaUUID);

        return isServiceUUID && isNotifyUUID;
    }

    /**
     * Same service check as above, but accepts only the post notify characteristic.
     */
    public static boolean isMioPODPostNotify(String serviceUUID, String charaUUID){

        boolean  isServiceUUID = UUIDUtils.isSameBleUUID(SERVICE_UUID, serviceUUID);

        boolean  isNotifyUUID = UUIDUtils.isSameBleUUID(POST_NOTIFY_UUID, charaUUID);

        return isServiceUUID && isNotifyUUID;
    }


    /**
     * 配对鉴权
     */
    public static String identification(int sid) {
        return identification(sid, RANDOM_STR);
    }

    /**
     * 配对鉴权
     */
    public static String identification(int sid, String randomStr) {
        // Throws before anything is built when sid is outside 0 to 3.
        validateSid(sid);

        MioPODPB.MasterReq.Builder requestBuilder = MioPODPB.MasterReq.newBuilder();
        requestBuilder.setRequest(MioPODPB.Request.IDENTIFICATION);
        requestBuilder.setRandM(randomStr);
        RequestOrAckData requestOrAckData = new RequestOrAckData();
        requestOrAckData.setOid(PAIR_CMD);
        requestOrAckData.setSid(sid);
        requestOrAckData.setStatus(RequestOrAckData.START_STATUS);
        // The protobuf bytes become the blob, which toHex appends after the two header bytes
        // because the status is START_STATUS.
        requestOrAckData.setBlob(requestBuilder.build().toByteArray());

        // Example: sid 0 gives the header 50 01 followed by the hex of the MasterReq; the frame is
        // returned whole, not split into BlobData packets.
        return requestOrAckData.toHex();
    }

    /**
     * 配对
     */
    public static String pair(int sid) {
        return pair(sid, RANDOM_STR);
    }

    /**
     * 配对
     */
    public static String pair(int sid, String randomStr) {
        validateSid(sid);

        MioPODPB.MasterReq.Builder requestBuilder = MioPODPB.MasterReq.newBuilder();
        requestBuilder.setRequest(MioPODPB.Request.PAIR);
        requestBuilder.setRandM(randomStr);
        RequestOrAckData requestOrAckData = new RequestOrAckData();
        requestOrAckData.setOid(PAIR_CMD);
        requestOrAckData.setSid(sid);
        requestOrAckData.setStatus(RequestOrAckData.START_STATUS);
        requestOrAckData.setBlob(requestBuilder.build().toByteArray());

        return requestOrAckData.toHex();
    }

    /**
     * 断开连接
     */
    public static String disconnect(int sid) {
        return disconnect(sid, RANDOM_STR);
    }

    /**
     * 断开连接
     */
    public static String disconnect(int sid, String randomStr) {
        validateSid(sid);

        MioPODPB.MasterReq.Builder requestBuilder = MioPODPB.MasterReq.newBuilder();
        requestBuilder.setRequest(MioPODPB.Request.DISCONNECT);
        requestBuilder.setRandM(randomStr);
        RequestOrAckData requestOrAckData = new RequestOrAckData();
        requestOrAckData.setOid(PAIR_CMD);
        requestOrAckData.setSid(sid);
        requestOrAckData.setStatus(RequestOrAckData.START_STATUS);
        requestOrAckData.setBlob(requestBuilder.build().toByteArray());

        return requestOrAckData.toHex();
    }


    /**
     * 获取设备信息
     */
    public static String getDeviceInfo(int sid) {
        validateSid(sid);

        RequestOrAckData requestOrAckData = new RequestOrAckData();
        requestOrAckData.setOid(DEVICE_INFO_CMD);
        requestOrAckData.setSid(sid);
        requestOrAckData.setStatus(RequestOrAckData.START_STATUS);

        // No blob is set, so the frame is only the two header bytes; for sid 2 that is 5a09, since
        // 0000 10 01 is 0x09.
        return requestOrAckData.toHex();
    }

    /**
     * Local offset from UTC in minutes, daylight saving included, for the default time zone at
     * call time; UTC+8 gives 28800000 ms / 60000 = 480.
     */
    public static int timezone(){
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        return (zoneOffset+dstOffset) / (60*1000);
    }

    /**
     * The SS field in both frame headers is two bits wide, so 0 to 3 are the only accepted values.
     */
    private static void validateSid(int sid) {
        if(sid < 0 || sid > 3){
            throw new RuntimeException("sid is invalid");
        }
    }

    /**
     * Sends a fixed profile rather than caller data: warning rate 190, resting rate 55, four zone
     * limits, a 30-year-old male with height 170 and weight 65, and small daily targets.
     */
    public static List<BlobData> syncInfo(int sid) {
        validateSid(sid);
        SynInfo.Builder synInfoBuilder = SynInfo.newBuilder();
        // Current time in whole seconds since the epoch, narrowed to int for the protobuf field.
        int utc = (int) (System.currentTimeMillis() / 1000);
        synInfoBuilder.setUtc(utc);
        synInfoBuilder.setTimeZone(timezone());
        synInfoBuilder.setImMethod(IMMethod.IM_METHOD_HR_RESERVE);

        //心率
        synInfoBuilder.setWarningHr(190);

        //静息心率
        synInfoBuilder.setRestingHr(55);

        //体能（心肺耐力）
        synInfoBuilder.setWorkoutThreshold(1);

        //心率区间
        synInfoBuilder.addZoneValue(135);
        synInfoBuilder.addZoneValue(168);
        synInfoBuilder.addZoneValue(183);
        synInfoBuilder.addZoneValue(190);

        //个人资料
        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setAge(30);
        userInfoBuilder.setGender(Gender.MALE);
        userInfoBuilder.setHeight(170f);
        userInfoBuilder.setWeight(65f);
        synInfoBuilder.setUser(userInfoBuilder.build());

        //设置每日目标
        TargetInfo.Builder targetInfoBuilder = TargetInfo.newBuilder();
        targetInfoBuilder.setWorkoutCalorie(5);
        targetInfoBuilder.setDayCalorie(10);
        targetInfoBuilder.setIntensityMinutes(1);
        synInfoBuilder.setTarget(targetInfoBuilder.build());

        byte[] blob = synInfoBuilder.build().toByteArray();

        // The serialized bytes are checksummed and cut into packets rather than sent as one frame.
        return splitBlobData(blob, sid, SYN_INFO_CMD);
    }

    /**
     * Copies every field of the caller's SyncInfo; utc and timeZone are whatever the object holds,
     * by default the moment it was constructed rather than the moment of sending.
     */
    public static List<BlobData> syncInfo(int sid, SyncInfo syncInfo) {
        validateSid(sid);
        SynInfo.Builder synInfoBuilder = SynInfo.newBuilder();
        synInfoBuilder.setUtc(syncInfo.getUtc());
        synInfoBuilder.setTimeZone(syncInfo.getTimeZone());
        synInfoBuilder.setImMethod(syncInfo.getImMethod());

        //心率
        synInfoBuilder.setWarningHr(syncInfo.getWarningHr());

        //静息心率
        synInfoBuilder.setRestingHr(syncInfo.getRestingHr());

        //体能（心肺耐力）
        synInfoBuilder.setWorkoutThreshold(syncInfo.getWorkoutThreshold());

        //心率区间
        if(!CollectionUtils.isEmpty(syncInfo.getZoneValueList())){
            // Zones are skipped when the list is null or empty, otherwise added in list order.
            syncInfo.getZoneValueList().stream().forEach(v -> synInfoBuilder.addZoneValue(v));
        }

        //个人资料
        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        // userInfo and targetInfo are dereferenced without a check, so a SyncInfo whose setters
        // were given null for either throws NullPointerException here.
        userInfoBuilder.setAge(syncInfo.getUserInfo().getAge());
        userInfoBuilder.setGender(syncInfo.getUserInfo().getGender());
        userInfoBuilder.setHeight(syncInfo.getUserInfo().getHeight());
        userInfoBuilder.setWeight(syncInfo.getUserInfo().getWeight());
        synInfoBuilder.setUser(userInfoBuilder.build());

        //设置每日目标
        TargetInfo.Builder targetInfoBuilder = TargetInfo.newBuilder();
        targetInfoBuilder.setWorkoutCalorie(syncInfo.getTargetInfo().getWorkoutCalorie());
        targetInfoBuilder.setDayCalorie(syncInfo.getTargetInfo().getDayCalorie());
        targetInfoBuilder.setIntensityMinutes(syncInfo.getTargetInfo().getIntensityMinutes());
        synInfoBuilder.setTarget(targetInfoBuilder.build());

        byte[] blob = synInfoBuilder.build().toByteArray();

        return splitBlobData(blob, sid, SYN_INFO_CMD);
    }

    /**
     * Caller-side holder for syncInfo(int, SyncInfo); Lombok generates public getters and setters
     * for each field.
     */
    @Setter(AccessLevel.PUBLIC)
    @Getter(AccessLevel.PUBLIC)
    public static class SyncInfo implements Serializable {

        private static final long serialVersionUID = 5343070833162956142L;

        /**
         * Both time fields are fixed at construction, so reusing an old instance resends an old
         * clock.
         */
        private int utc = (int) (System.currentTimeMillis() / 1000);
        private int timeZone = MioPODCmd.timezone();

        private IMMethod imMethod = IMMethod.IM_METHOD_HR_RESERVE;

        //心率
        private int warningHr;

        //静息心率
        private int restingHr;

        //体能（心肺耐力）
        private int workoutThreshold;

        //心率区间
        private List<Integer> zoneValueList;
        /**
         * Initialised to empty instances so syncInfo can read them directly; their numeric fields
         * start at zero.
         */
        private UserInfo userInfo = new UserInfo();
        private TargetInfo targetInfo = new TargetInfo();

        /**
         * Gender defaults to MALE, the remaining fields to zero.
         */
        @Setter(AccessLevel.PUBLIC)
        @Getter(AccessLevel.PUBLIC)
        public static class UserInfo implements Serializable {

            private static final long serialVersionUID = 3421289598958495470L;

            private int age;
            private Gender gender = Gender.MALE;
            private float height;
            private float weight;
        }

        @Setter(AccessLevel.PUBLIC)
        @Getter(AccessLevel.PUBLIC)
        public static class TargetInfo implements Serializable {

            private static final long serialVersionUID = 2193881010600384544L;

            private int workoutCalorie;
            private int dayCalorie;
            private int intensityMinutes;
        }

    }

    /**
     * One flag drives all four settings, so they are always switched on or off together.
     */
    public static List<BlobData> shakeSetting(int sid, boolean turnOn) {
        validateSid(sid);

        ShakeSetting.Builder shakeSettingBuilder = ShakeSetting.newBuilder();
        shakeSettingBuilder.setBDayCalorie(turnOn);
        shakeSettingBuilder.setBIntensityMinutes(turnOn);
        shakeSettingBuilder.setBWorkoutCalorie(turnOn);
        shakeSettingBuilder.setBZone3(turnOn);

        byte[] blob = shakeSettingBuilder.build().toByteArray();

        return splitBlobData(blob, sid, SHAKE_SETTING_CMD);
    }


    /**
     * Appends the CRC16 of blob, then slices the result into 18-byte packets; the list is in send
     * order, seq counts from 0, and only the last packet is marked finish.
     */
    public static List<BlobData> splitBlobData(byte[] blob, int sid, int cmd) {

        long crc = crc16(blob);

        // The copy is two bytes longer; its trailing zeros are overwritten with the checksum
        // below.
        byte[] data = Arrays.copyOf(blob, blob.length + 2);

        // crc16 追加在末尾，低字节在前
        byte[] crcBytes = HexUtil.decodeHex(StringUtils.leftPad(HexUtil.toHex(crc), 4, "0"));
        // Example: crc 0x1A2B becomes the hex 1a2b, decodes to {0x1A, 0x2B} and is stored as 2B
        // then 1A; a small crc such as 0xAB is padded to 00ab first so both bytes exist.
        data[data.length - 2] = (byte) (crcBytes.length == 2 ? crcBytes[1] : 0x00);
        data[data.length - 1] = crcBytes[0];

        byte[][] dataSplit = null;
        // A 30-byte blob plus checksum is 32 bytes and splits into 18 and 14; 18 bytes or fewer,
        // including an empty blob that leaves only the checksum, stays one packet.
        if(data.length > 18){
            dataSplit = ArrayUtil.split(data, 18);
        } else {
            dataSplit = new byte[1][];
            dataSplit[0] = data;
        }

        List<BlobData> blobDataList = new ArrayList<>();
        for(int i = 0; i < dataSplit.length; i++){

            BlobData blobData = new BlobData();
            // A single packet is both first and finish.
            blobData.setFirst(i == 0);
            //finish 参数 ble设备认为 0 finish
            blobData.setFinish(i == dataSplit.length-1);
            blobData.setBlob(dataSplit[i]);
            blobData.setType(0);
            blobData.setOid(cmd);
            // seq equals the list index, but toHex sends oid in place of seq for the first packet,
            // so only seq 1 and up appear on the wire.
            blobData.setSeq(i);
            blobData.setSid(sid);
            blobDataList.add(blobData);

        }

        return blobDataList;
    }

    /**
     * Fields shared by both frame kinds; code is written only by RequestOrAckData for
     * ERROR_STATUS, and seq by RequestOrAckData for ING_STATUS and by BlobData for non-first
     * packets.
     */
    @Setter(AccessLevel.PUBLIC)
    @Getter(AccessLevel.PUBLIC)
    public static class MioPODData implements Serializable {

        private static final long serialVersionUID = 4406005041706931941L;

        private int oid;
        private int sid;
        private int code;
        private int seq;
        private byte[] blob;
    }

    /**
     * Single-frame request or acknowledgement whose second byte holds sid and a two-bit status
     * that selects what follows.
     */
    @Setter(AccessLevel.PUBLIC)
    @Getter(AccessLevel.PUBLIC)
    public static class RequestOrAckData extends MioPODData {

        private static final long serialVersionUID = -5001000163888789719L;

        //status
        private int status;

        /**
         * Status occupies two bits, so only 0 to 3 fit; toHex accepts 1 to 3 and throws for
         * anything else.
         */
        public static final int START_STATUS = 0x01;
        public static final int ING_STATUS = 0x02;
        public static final int ERROR_STATUS = 0x03;

        /**
         * 生成hex
         *
         * MSB
         *
         * ------------------------------
         * oid : 1个byte
         * 0000SSTT : 1个byte，SS为sid，TT为status
         * blob : nbyte（status为1）
         * ------------------------------
         *
         * or
         * ------------------------------
         * oid : 1个byte
         * 0000SSTT : 1个byte
         * seq : 1个byte（status为2）
         * ------------------------------
         *
         * or
         * ------------------------------
         * oid : 1个byte
         * 0000SSTT : 1个byte
         * code : 1个byte（status为3）
         * ------------------------------
         *
         * LSB
         */
        public String toHex() {
            StringBuilder hexBuilder = new StringBuilder();

            hexBuilder.append(StringUtils.leftPad(HexUtil.toHex(getOid()), 2, "0"));

            StringBuilder secondByteBuilder = new StringBuilder();
            secondByteBuilder.append("0000");
            // The second byte is built as a bit string; sid 1 with status 1 gives 00000101, which
            // is 0x05.
            secondByteBuilder.append(StringUtils.leftPad(Integer.toBinaryString(getSid()), 2, "0"));
            secondByteBuilder.append(StringUtils.leftPad(Integer.toBinaryString(getStatus()), 2, "0"));

            // The bit string is parsed back to an int and emitted as two hex digits.
            hexBuilder.append(StringUtils.leftPad(HexUtil.toHex(Integer.parseInt(secondByteBuilder.toString(), 2)), 2, "0"));

            switch (getStatus()){
                case START_STATUS:
                    // A START frame without blob is just the two header bytes, which getDeviceInfo
                    // relies on.
                    if(getBlob() != null){
                        hexBuilder.append(HexUtil.encodeHexStr(this.getBlob()));
                    }
                    break;
                case ING_STATUS:
                    hexBuilder.append(StringUtils.leftPad(HexUtil.toHex(getSeq()), 2, "0"));
                    break;
                case ERROR_STATUS:
                    hexBuilder.append(StringUtils.leftPad(HexUtil.toHex(getCode()), 2, "0"));
                    break;
                default:
                    throw new RuntimeException("status is invalid");

            }

            return hexBuilder.toString();
        }

        /**
         * Reads a frame in the layout toHex writes; at least three bytes of hex are required, and
         * for START the whole remainder from the third byte becomes blob.
         */
        public static RequestOrAckData parseFromHex(String hex){
            if(StringUtils.isEmpty(hex) || hex.length() < 6){
                throw new RuntimeException("hex is invalid");
            }

            // The second byte is widened to eight binary digits so bits can be read by position:
            // 05 gives 00000101, so sid 01 = 1 and status 01 = 1.
            String secondByteBin = StringUtils.leftPad(Integer.toBinaryString(HexUtil.hexToInt(hex.substring(2,4))), 8, "0");
            RequestOrAckData requestOrAckData = new RequestOrAckData();
            requestOrAckData.setOid(HexUtil.hexToInt(hex.substring(0,2)));
            requestOrAckData.setSid(Integer.parseInt(secondByteBin.substring(4,6), 2));
            requestOrAckData.setStatus(Integer.parseInt(secondByteBin.substring(6,8),2));

            // A status of 0 matches no branch, so the frame comes back with only oid, sid and
            // status set.
            if(requestOrAckData.getStatus() == START_STATUS){
                requestOrAckData.setBlob(HexUtil.decodeHex(hex.substring(4)));
            }else if(requestOrAckData.getStatus() == ING_STATUS){
                // ING and ERROR frames read only the third byte; any further hex is ignored.
                requestOrAckData.setSeq(HexUtil.hexToInt(hex.substring(4,6)));
            }else if(requestOrAckData.getStatus() == ERROR_STATUS){
                requestOrAckData.setCode(HexUtil.hexToInt(hex.substring(4,6)));
            }

            return requestOrAckData;
        }

    }


    /**
     * One packet of a split payload, produced by splitBlobData and serialised by toHex.
     */
    @Setter(AccessLevel.PUBLIC)
    @Getter(AccessLevel.PUBLIC)
    public static class BlobData extends MioPODData {


        private static final long serialVersionUID = -2013884043335979364L;

        //first
        //finish
        //type: 1为缓存数据；0为非缓存
        //sid

        private boolean first;
        private boolean finish;
        /**
         * parseFromHex fills type from the cache bit; splitBlobData always sets it to 0.
         */
        private int type;

        /**
         * 生成hex
         *
         * MSB
         *
         * ------------------------------
         * 第一个byte：
         *              第1位：1为第一包；0为非第一包，1个bit
         *              第2位：1为还有下一包；0为无下一包，1个bit
         *              第3位：1为缓存数据；0为非缓存，1个bit
         *              第4到5位：sid,2个bit
         *              第6到8位：000，3个bit
         * oid（第一包）或 seq（非第一包） : 1个byte
         * blob : nbyte
         * ------------------------------
         *
         * LSB
         */
        public String toHex() {
            String blobDataHex = null;
            ByteBuf byteBuf = null;
            try {
                // The buffer comes from ByteBufUtils and is released in the finally block whether
                // or not writing succeeds.
                byteBuf = ByteBufUtils.getDefaultByteBuf();

                StringBuilder firstByteBuilder = new StringBuilder();
                firstByteBuilder.append(this.isFirst() ? "1" : "0");
                // Inverted because this bit means another packet follows.
                firstByteBuilder.append(this.isFinish() ? "0" : "1");
                // The cache bit is always written as 0; the type field is not consulted.
                firstByteBuilder.append("0");
                // Example: a first, non-final packet for sid 2 gives 1 1 0 10 000, that is 0xD0; a
                // single packet for sid 0 gives 10000000, that is 0x80.
                firstByteBuilder.append(StringUtils.leftPad(Integer.toBinaryString(this.getSid()), 2, "0"));
                firstByteBuilder.append("000");

                byteBuf.writeByte(Integer.parseInt(firstByteBuilder.toString(), 2));

                // Netty's writeByte keeps only the low eight bits, so oid or seq takes exactly one
                // byte.
                byteBuf.writeByte(this.isFirst()? this.getOid() : this.getSeq());

                if(this.getBlob() != null){
                    byteBuf.writeBytes(this.getBlob());
                }

                blobDataHex = ByteBufUtil.hexDump(byteBuf);
            } catch (Exception e){
                // Any failure while writing surfaces as this RuntimeException, without the
                // original exception attached.
                throw new RuntimeException("blobData is invalid");
            } finally {
                ByteBufUtils.release(byteBuf);
            }

            return blobDataHex;
        }

        /**
         * Reverses toHex for one packet; the last packet's blob still ends with the two checksum
         * bytes, which are neither checked nor removed here.
         */
        public static BlobData parseFromHex(String hex){
            if(StringUtils.isEmpty(hex) || hex.length() < 6){
                throw new RuntimeException("hex is invalid");
            }

            // First byte as eight binary digits: position 0 is first, 1 the more-packets bit, 2
            // the cache bit, 3 and 4 the sid.
            String first8bit = StringUtils.leftPad(Integer.toBinaryString(HexUtil.hexToInt(hex.substring(0,2))), 8, "0");
            BlobData blobData = new BlobData();
            blobData.setFirst("1".equals(first8bit.substring(0,1)));
            // finish is true when the more-packets bit is 0, undoing the inversion in toHex.
            blobData.setFinish("0".equals(first8bit.substring(1,2)));
            blobData.setType(Integer.parseInt(first8bit.substring(2,3), 2));
            blobData.setSid(Integer.parseInt(first8bit.substring(3,5),2));

            String oidOrSeq = hex.substring(2,4);

            // The second byte is oid on a first packet and seq otherwise, so a later packet's oid
            // stays 0.
            if(blobData.isFirst()){
                blobData.setOid(HexUtil.hexToInt(oidOrSeq));
            }else {
                blobData.setSeq(HexUtil.hexToInt(oidOrSeq));
            }

            // Everything after the two header bytes is payload, at least one byte given the length
            // check.
            String blob = hex.substring(4);
            blobData.setBlob(HexUtil.decodeHex(blob));

            return blobData;
        }
    }

    /**
     * CRC-16/XMODEM over the whole array through hutool; the long result fits in 16 bits, which
     * splitBlobData relies on when padding it to four hex digits.
     */
    public static long crc16(byte[] bytes) {
        CRC16 crc16= new CRC16(new CRC16XModem());
        crc16.update(bytes,0,bytes.length);
        return crc16.getValue();
    }
}
