/*
 * Decodes hex strings of device broadcast data into result objects for several device families, or
 * into a device name. Most decoders turn the hex into bytes with toByteArray and copy them into a
 * new Netty buffer from getDefaultByteBuf. They then walk length-prefixed records, each starting
 * with a type byte, and parse the first record of type 0xFF (0x09 in getName). A null result means
 * the input was empty, too short, had a bad length byte or held no matching record, while read
 * failures are rethrown as RuntimeException. Every decoder releases its buffer in a finally block
 * through release, and the static methods share no state.
 */
package cn.solderix.sdk.device.protocol.broadcast;

import cn.hutool.core.util.ArrayUtil;
import cn.solderix.sdk.device.protocol.broadcast.dto.AOJBroadcastInfo;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.LifesenseA6BroadcastInfo;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.YanHeBandRecordDto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

class DeviceProtocolDecoder {
    public static final Charset DEFAULT_CHARSET  = Charset.forName("UTF-8");
    /**
     * Decodes two hex characters per byte in either case, so "0aFF" gives {0x0A, 0xFF}. An
     * odd-length string or a non-hex character raises DecoderException, which is rethrown
     * unchecked and wrapped again by the callers' catch blocks. Every caller checks for an empty
     * string before calling this.
     */
    public static byte[] toByteArray(String hex){
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (DecoderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The inverse of toByteArray, giving two uppercase hex digits per byte, so {0x0A, 0xFF} gives
     * "0AFF"; the decoders use it to format MAC bytes.
     */
    public static String toHex(byte[] bytes){
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    /**
     * Each decoder gets a new unpooled, growable buffer here and writes the whole decoded payload
     * into it, so the read index starts at the first record's length byte.
     */
    public static ByteBuf getDefaultByteBuf(){
        return UnpooledByteBufAllocator.DEFAULT.buffer();
    }

    /**
     * Used in every finally block. The buffer is still null if allocation threw before assignment,
     * and any error from releasing is ignored so it cannot replace the decode's own result or
     * exception.
     */
    public static void release(ByteBuf byteBuf){
        if (byteBuf == null){
            return;
        }
        try {
            byteBuf.release();
        }catch (Exception e){
            //ignore..
        }
    }

    /**
     * Returns null when the input has fewer than 6 hex characters (3 bytes), the length byte is
     * bad, the header byte is not 0xFC, or the protocol byte is outside 0xA0–0xA3. Protocol 0xA3
     * yields a result holding only the battery byte. For the other protocols the MAC and mode are
     * read first, and then 0xA2 goes to decode0xa2 while 0xA0 and 0xA1 go to decode0xa0a1.
     */
    public static RopeRecordDto decodeRopeData(String scanData){
        if (StringUtils.isEmpty(scanData)){
            return null;
        }

        if (scanData.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(scanData));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                // The length byte counts the type byte plus the payload, so the record 03 01 AA BB
                // needs three bytes after the length. A zero length would make skipBytes(-1) fail,
                // and a length past the end means a truncated record, so both cases return null.
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是ropeData，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                RopeRecordDto result = new RopeRecordDto();
                short head = cmdByteBuf.readUnsignedByte();
                if (head != 0xFC){
                    return null;
                }

                short protocol = cmdByteBuf.readUnsignedByte();
                if (protocol < 0xA0 || protocol > 0xA2){
                    //非我们定义的协议号
                    if (protocol == 0xA3){
                        short battery = cmdByteBuf.readUnsignedByte();
                        result.setBattery((int) battery);
                        return result;
                    }
                    return null;
                }

                //广播数据中的mac地址是反向的
                byte[] macArr = new byte[6];
                cmdByteBuf.readBytes(macArr);
                // For example, wire bytes 66 55 44 33 22 11 format as "112233445566".
                ArrayUtils.reverse(macArr);
                String mac = DeviceProtocolDecoder.toHex(macArr).toUpperCase();
                result.setMac(mac);
                short mode = cmdByteBuf.readUnsignedByte();
                result.setMode(mode);

                // The sub-decoder reads on from the same index, just past the mode byte, and its
                // result is returned directly, so no record after the first 0xFF one is ever
                // examined.
                if (protocol == 0xA2){
                    return decode0xa2(cmdByteBuf, protocol, mode, result);
                } else {
                    return decode0xa0a1(cmdByteBuf, protocol, mode, result);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Reads a little-endian 4-byte begin time, a little-endian 2-byte count and a status byte,
     * ending the session when the status is 0x05. It then consumes every byte left in the buffer,
     * not only those in the current record. All but the last three bytes become packed 4-bit
     * history counts, and the last three (or fewer) become single-bit trip-wire flags. The
     * protocol and mode arguments are not read here.
     */
    private static RopeRecordDto decode0xa2(ByteBuf cmdByteBuf, short protocol, int mode, RopeRecordDto result){
        long beginTime = cmdByteBuf.readUnsignedIntLE();
        result.setBeginTime(beginTime);
        int nums = cmdByteBuf.readUnsignedShortLE();
        result.setNums(nums);
        short status = cmdByteBuf.readUnsignedByte();
        result.setEnd(status == 0x05);

        //history-nums4bit
        List<Integer> historyNums = new ArrayList<>();
        result.setHistoryNums(historyNums);
        while (cmdByteBuf.readableBytes() > 3){
            String bits =
            StringUtils.leftPad(Integer.toBinaryString(cmdByteBuf.readUnsignedByte()), 8, "0");
            // Each byte gives two counts, high nibble first: 0x3A pads to "00111010" and gives 3,
            // then 10, so every value lies in 0–15.
            historyNums.add(Integer.parseUnsignedInt(bits.substring(0, 4),2));
            historyNums.add(Integer.parseUnsignedInt(bits.substring(4, 8),2));
        }

        //history-TRIP-WIRE
        List<Integer> historyTripWireNums = new ArrayList<>();
        result.setHistoryTripWireNums(historyTripWireNums);
        while (cmdByteBuf.readableBytes() > 0){
            String bits =
                    StringUtils.leftPad(Integer.toBinaryString(cmdByteBuf.readUnsignedByte()), 8, "0");
            // Each byte gives eight 0/1 flags, most significant bit first, so 0x81 yields
            // 1,0,0,0,0,0,0,1 and three trailing bytes yield 24 flags.
            for (int i = 0; i < 8; i++){
                historyTripWireNums.add(Integer.parseUnsignedInt(bits.substring(i, i + 1),2));
            }
        }

        return result;
    }

    /**
     * Reads little-endian fields in order: a 2-byte setting, 4-byte begin time, 2-byte total time,
     * 2-byte count and 2-byte effective value, then a status byte. The end flag is derived from
     * the protocol and the mode. Six one-byte trip-wire fields follow only in countdown-time mode
     * with at least six bytes left; otherwise the remaining bytes stay unread.
     */
    private static RopeRecordDto decode0xa0a1(ByteBuf cmdByteBuf, short protocol, int mode, RopeRecordDto result){
        int setting = cmdByteBuf.readUnsignedShortLE();
        // The same two bytes mean different things by mode: they are the time setting in
        // countdown-time mode and the count setting in countdown mode, and they are dropped in any
        // other mode.
        if (mode == RopeRecordDto.COUNT_DOWN_TIME_MODE){
            //time模式
            result.setTotalTimeSetting(setting);
        } else if (mode == RopeRecordDto.COUNT_DOWN_MODE){
            //num模式
            result.setNumsSetting(setting);
        }

        long beginTime = cmdByteBuf.readUnsignedIntLE();
        result.setBeginTime(beginTime);
        int totalTime = cmdByteBuf.readUnsignedShortLE();
        result.setTotalTime(totalTime);
        int nums = cmdByteBuf.readUnsignedShortLE();
        result.setNums(nums);
        //有效次数
        int effectiveTime = cmdByteBuf.readUnsignedShortLE();
        result.setEffectiveTime(effectiveTime);

        short deviceStatus = cmdByteBuf.readUnsignedByte();
        if (protocol == 0xA0){
            //0xA0协议：已有开始时间即视为结束
            result.setEnd(beginTime != 0);
        }else {
            // In 0xA1 countdown-time mode the session ends when the total time equals the setting
            // stored above from this same packet, for example 60 and 60, or when the status byte
            // is 0x05.
            if (mode == RopeRecordDto.COUNT_DOWN_TIME_MODE) {
                //time模式
                result.setEnd(result.getTotalTime().equals(result.getTotalTimeSetting())
                        || deviceStatus == 0x05);
            } else {
                //num模式
                result.setEnd(deviceStatus == 0x05);
            }
        }

        // A packet that stops right after the status byte is complete; the trip-wire group is
        // optional.
        if (!cmdByteBuf.isReadable()){
            return result;
        }

        //每组trip-wire的数据
        if (mode == RopeRecordDto.COUNT_DOWN_TIME_MODE && cmdByteBuf.readableBytes() >= 6){
            //time模式
            short frontTripWire = cmdByteBuf.readUnsignedByte();
            result.setFrontTripWire((int) frontTripWire);
            short frontNums = cmdByteBuf.readUnsignedByte();
            result.setFrontNums((int) frontNums);
            short middleTripWire = cmdByteBuf.readUnsignedByte();
            result.setMiddleTripWire((int) middleTripWire);
            short middleNums = cmdByteBuf.readUnsignedByte();
            result.setMiddleNums((int) middleNums);
            short backTripWire = cmdByteBuf.readUnsignedByte();
            result.setBackTripWire((int) backTripWire);
            short backNums = cmdByteBuf.readUnsignedByte();
            result.setBackNums((int) backNums);
        }

        return result;
    }


    /**
     * Accepts exactly 12 hex characters (6 bytes) and walks no records. It skips two header bytes
     * and a 2-byte company id, treats byte 5 as a validity flag and returns byte 6 as an unsigned
     * heart rate from 0 to 255. A zero flag gives null and any nonzero flag is accepted, so a
     * final pair 01 48 gives 72.
     */
    public static Integer decodeMioPodHr(String data){
        if (StringUtils.isBlank(data)){
            return null;
        }

        if (data.length() != 12){
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));

            //跳过两个头字节和companyId
            cmdByteBuf.readByte();
            cmdByteBuf.readByte();
            cmdByteBuf.readShort();
            byte valid = cmdByteBuf.readByte();
            //不可用，数据无效
            if (0 == valid){
                return null;
            }

            int hr = cmdByteBuf.readUnsignedByte();
            return hr;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Picks the layout of the first 0xFF record by its length byte. 0x0F is the scan layout, with
     * a 2-byte company code skipped first, and 0x0D has the same fields without it. Both layouts
     * keep the MAC in wire order, unlike the rope and AOJ decoders. They then read little-endian
     * calories, one byte each for heart rate and its maximum, and little-endian seconds.
     */
    public static HrRecordDto decodeMioBandRecord(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是mioBandData，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                HrRecordDto result = new HrRecordDto();
                // 15 = type 1 + company code 2 + MAC 6 + calories 2 + heart rate 1 + maximum 1 +
                // seconds 2; without the company code this gives the 13 of the other branch.
                if (dataLength == 0x0F){
                    //扫描广播结构，跳过companyCode
                    cmdByteBuf.readShortLE();
                    byte[] macArr = new byte[6];
                    cmdByteBuf.readBytes(macArr);
                    String mac = DeviceProtocolDecoder.toHex(macArr).toUpperCase();
                    result.setMac(mac);
                    // Little-endian, so bytes 2C 01 give 300.
                    int cal = cmdByteBuf.readUnsignedShortLE();
                    result.setCalorie(cal);
                    short hr = cmdByteBuf.readUnsignedByte();
                    result.setHr(hr);
                    short hrMax = cmdByteBuf.readUnsignedByte();
                    result.setHrMax((int) hrMax);

                    int seconds = cmdByteBuf.readUnsignedShortLE();
                    result.setSeconds(seconds);
                    return result;

                }else if (dataLength == 0x0D){
                    //主动获取结构
                    byte[] macArr = new byte[6];
                    cmdByteBuf.readBytes(macArr);
                    String mac = DeviceProtocolDecoder.toHex(macArr).toUpperCase();
                    result.setMac(mac);
                    int cal = cmdByteBuf.readUnsignedShortLE();
                    result.setCalorie(cal);

                    short hr = cmdByteBuf.readUnsignedByte();
                    result.setHr(hr);

                    short hrMax = cmdByteBuf.readUnsignedByte();
                    result.setHrMax((int) hrMax);

                    int seconds = cmdByteBuf.readUnsignedShortLE();
                    result.setSeconds(seconds);
                    return result;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }


    /**
     * Decodes only a 0xFF record of length 7, a type byte plus six payload bytes. Steps are a
     * 3-byte big-endian value, so 00 27 10 gives 10000, followed by one byte each for cadence,
     * battery and heart rate.
     */
    public static HrRecordDto decodeHW805Record(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是HW805Data，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                HrRecordDto result = new HrRecordDto();
                if (dataLength == 0x07){
                    //扫描广播结构：steps(3byte) cadence(1byte) battery(1byte) hr(1byte)
                    int steps = cmdByteBuf.readUnsignedMedium();
                    result.setSteps(steps);
                    short cadence = cmdByteBuf.readUnsignedByte();
                    result.setCadence((int) cadence);
                    short battery = cmdByteBuf.readUnsignedByte();
                    result.setBattery((int) battery);
                    short hr = cmdByteBuf.readUnsignedByte();
                    result.setHr(hr);
                    return result;

                }

            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Decodes a 0xFF record of length 20 whose first two payload bytes, read little-endian, equal
     * 0x8D1 (wire bytes D1 08); any other id gives null. The next 16 bytes are cut at the first
     * zero byte and become the UUID string, so 41 42 00 00 … gives "AB". A block with no zero byte
     * is kept whole.
     */
    public static YanHeBandRecordDto decodeYanHeRecord(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是Yanhe，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                YanHeBandRecordDto result = new YanHeBandRecordDto();
                if (dataLength == 20){
                    int companyId = cmdByteBuf.readUnsignedShortLE();
                    if (companyId != 0x8D1){
                        return null;
                    }

                    byte[] uuidBytes = new byte[16];
                    cmdByteBuf.readBytes(uuidBytes);
                    //截掉末尾补齐的0
                    int i = ArrayUtil.indexOf(uuidBytes, (byte) 0);
                    if (i >=0){
                        uuidBytes = ArrayUtil.sub(uuidBytes, 0, i);
                    }
                    result.setUuid(new String(uuidBytes));
                    return result;

                }

            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Requires at least 26 hex characters (13 bytes): one length byte plus the 12-byte record
     * decoded below. That record holds the type, little-endian company and manufacturer ids, a
     * registration flag and a six-byte MAC kept in wire order. The flag is true only for the exact
     * value 1.
     */
    public static LifesenseA6BroadcastInfo decodeLifesenseA6Record(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 26){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是LifesenseA6，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                LifesenseA6BroadcastInfo result = new LifesenseA6BroadcastInfo();
                if (dataLength == 12){
                    result.setCompanyId(cmdByteBuf.readUnsignedShortLE());
                    result.setManufacturerId(cmdByteBuf.readUnsignedShortLE());
                    result.setRegistered(cmdByteBuf.readByte() == 1);
                    byte[] macBytes = new byte[6];
                    cmdByteBuf.readBytes(macBytes);
                    result.setMac(toHex(macBytes).toUpperCase());
                    return result;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Walks every record, not only 0xFF ones, and returns the first type 0x09 payload as a string,
     * so 05 09 41 42 43 44 gives "ABCD". Unlike the other decoders, a bad length byte stops the
     * walk with break rather than returning at once, and there is no minimum length. Empty input,
     * no name record and a bad length byte all give null.
     */
    public static String getName(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }
        ByteBuf cmdByteBuf = null;
        String name = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    break;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                // dataLength is at least 1 here, so a length of 1 gives an empty array and an
                // empty name.
                byte[] dataBuf = new byte[dataLength - 1];
                cmdByteBuf.readBytes(dataBuf);
                //0x09: 完整设备名
                if (dataType == 0x09){
                    name = new String(dataBuf);
                    break;
                }
            }
        } catch (Exception e){
            throw new RuntimeException(e);
        }
        finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }

        return name;
    }

    /**
     * Needs a 0xFF record of length 7 or more, from which it reads a reversed MAC and a
     * device-type byte. Two optional groups follow, each checked against the bytes left in the
     * whole buffer rather than the record length.
     */
    public static AOJBroadcastInfo decodeAOJADData(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是AOJADData类型，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                AOJBroadcastInfo result = new AOJBroadcastInfo();
                if (dataLength >= 7){
                    byte[] macArr = new byte[6];
                    cmdByteBuf.readBytes(macArr);
                    ArrayUtils.reverse(macArr);
                    String mac = DeviceProtocolDecoder.toHex(macArr).toUpperCase();
                    result.setMac(mac);
                    //modelNo
                    result.setDeviceType((int) cmdByteBuf.readUnsignedByte());
                    //head、deviceType、cmd，长度为3
                    if (cmdByteBuf.readableBytes() >= 3){
                        result.setHead((int) cmdByteBuf.readUnsignedByte());
                        result.setDeviceType((int) cmdByteBuf.readUnsignedByte());
                        result.setCmd((int) cmdByteBuf.readUnsignedByte());
                    }
                    //times、temperature、mode，长度为4
                    if (cmdByteBuf.readableBytes() >= 4){
                        result.setTimes((int) cmdByteBuf.readUnsignedByte());
                        // Temperature is a big-endian unsigned 2-byte value in hundredths: 0E 10
                        // is 3600, which gives 36. Dividing an integer by 100 always ends within
                        // two decimal places, so BigDecimal.divide cannot fail on a
                        // non-terminating result.
                        BigDecimal temperature = new BigDecimal(cmdByteBuf.readUnsignedShort()).divide(new BigDecimal(100));
                        result.setTemperature(temperature);
                        result.setMode((int) cmdByteBuf.readUnsignedByte());
                    }
                    return result;
                }
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

    /**
     * Reads head, device type and command from the first 0xFF record, with no MAC. Only command
     * 0xC1 goes on to read the times, temperature and mode group, using the same layout and
     * scaling as decodeAOJADData. Any other command returns only the first three fields.
     */
    public static AOJBroadcastInfo decodeAOJScanData(String data){
        if (StringUtils.isEmpty(data)){
            return null;
        }

        if (data.length() < 6){
            //can not decode
            return null;
        }

        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = DeviceProtocolDecoder.getDefaultByteBuf();
            cmdByteBuf.writeBytes(DeviceProtocolDecoder.toByteArray(data));
            while (cmdByteBuf.readableBytes() > 0){
                //结构为 长度+数据
                short dataLength = cmdByteBuf.readUnsignedByte();
                if (dataLength == 0 || cmdByteBuf.readableBytes() < dataLength){
                    return null;
                }
                short dataType = cmdByteBuf.readUnsignedByte();
                if (dataType != 0xFF){
                    //不是AOJScanData类型，跳过不需要的数据
                    cmdByteBuf.skipBytes(dataLength - 1);
                    continue;
                }
                AOJBroadcastInfo result = new AOJBroadcastInfo();
                //head、deviceType、cmd，长度为3
                if (cmdByteBuf.readableBytes() >= 3){
                    result.setHead((int) cmdByteBuf.readUnsignedByte());
                    result.setDeviceType((int) cmdByteBuf.readUnsignedByte());
                    result.setCmd((int) cmdByteBuf.readUnsignedByte());
                }

                // Returning here when the command is null keeps the switch below from unboxing a
                // null command.
                if (result.getCmd() == null){
                    return null;
                }

                switch (result.getCmd()){
                    case 0xc1:
                        //times、temperature、mode，长度为4
                        if (cmdByteBuf.readableBytes() >= 4){
                            result.setTimes((int) cmdByteBuf.readUnsignedByte());
                            BigDecimal temperature = new BigDecimal(cmdByteBuf.readUnsignedShort()).divide(new BigDecimal(100));
                            result.setTemperature(temperature);
                            result.setMode((int) cmdByteBuf.readUnsignedByte());
                        }
                        return result;
                    default:
                        //其他cmd不再读取后续数据
                        return result;
                }
            }
            return null;
        }catch (Exception e){
            throw new RuntimeException(e);
        } finally {
            DeviceProtocolDecoder.release(cmdByteBuf);
        }
    }

}
