/*
 * Turns a gateway's JSON upload of Bluetooth advertisements into one BleRecordDto grouped by
 * device family. parseBleData accepts three layouts, reads the gateway mac and batch time from a
 * header, and hands the remaining per-device objects to parseDeviceJsonData. That method matches
 * each advertised name against regexes and decodes it through DeviceProtocolDecoder. Every record
 * in a batch gets the same time, which parseTimestamp clamps to the five minutes before the upload
 * time. copy builds the detail DTOs by copying bean properties from the decoded records.
 */
package cn.solderix.sdk.device.protocol.broadcast;

import cn.solderix.sdk.device.protocol.broadcast.dto.BleRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 藍牙廣播解析工具類
 */
public class EWUtils {
    /**
     * Used when the timestamp is not 19 characters long: only the first 23 characters are parsed,
     * so anything after them is ignored and a 20 to 22 character string fails.
     */
    private static final String timestampFormat = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * Chosen only when the timestamp has exactly this pattern's length, 19 characters.
     */
    private static final String timestampShortFormat = "yyyy/MM/dd HH:mm:ss";

    /**
     * 解析心率藍牙廣播
     *
     * @param jsonString 從網關收到的Json數據
     * @return 返回心率的解析結果
     */
    public static BleRecordDto parseBleData(String jsonString) {
        // Supplies default name patterns for the three configurable families; HW805 matching is
        // fixed inside parseDeviceJsonData and cannot be passed in.
        return parseBleData(jsonString, "Mio .*", "JC-.*", "mioPOD .*");
    }

    /**
     * 解析心率藍牙廣播
     *
     * @param jsonString      從網關收到的Json數據
     * @param miobandRegex    MioBand的廣播名的正則表達式
     * @param ropeNameRegex   跳繩的廣播名的正則表達式
     * @param miopodNameRegex MioPod的廣播名的正則表達式
     * @return 返回心率的解析結果
     */
    public static BleRecordDto parseBleData(String jsonString, String miobandRegex, String ropeNameRegex, String miopodNameRegex) {
        // Null or empty input yields null, which callers must treat as nothing decoded.
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONArray jsonArray = null;
        // Defaults to the local receive time; in the object layout timemills overwrites it before
        // any header time is checked against it.
        Date uploadTime = new Date();

        JSONValidator jsonValidator = JSONValidator.from(jsonString);
        JSONValidator.Type type = jsonValidator.getType();
        // JSON whose kind cannot be determined is rejected with null.
        if (type == null) {
            return null;
        }

        String gatewayMac = null;
        Date hubTime = null;
        // Array layout: element 0 is always treated as the header and removed, even without an id,
        // so it is never decoded as a device; without an id, gatewayMac and hubTime stay null.
        if (type == JSONValidator.Type.Array) {
            jsonArray = JSONArray.parseArray(jsonString);
            JSONObject firstObj = jsonArray.getJSONObject(0);
            jsonArray.remove(0);

            if (firstObj.containsKey("id")) {
                gatewayMac = firstObj.getString("id");
                hubTime = parseTimestamp(firstObj.getString("time"), uploadTime);
            }
        } else if (type == JSONValidator.Type.Object) {
            JSONObject jsonData = JSONObject.parseObject(jsonString);
            if (!jsonData.containsKey("payload")) {
                return null;
            }
            // payload must itself hold valid JSON text, and its kind picks which of the two nested
            // layouts follows.
            JSONValidator payloadValidator = JSONValidator.from(jsonData.getString("payload"));
            if (payloadValidator.getType() == null) {
                return null;
            }

            // timemills is read as epoch milliseconds and replaces the receive time; it is read
            // before the header time is parsed, so the five-minute window uses the gateway's
            // clock.
            if (jsonData.containsKey("timemills")) {
                uploadTime = new Date(jsonData.getLong("timemills"));
            }

            // Same header-first array layout as the top-level array case.
            if (payloadValidator.getType() == JSONValidator.Type.Array) {
                jsonArray = jsonData.getJSONArray("payload");
                JSONObject firstObj = jsonArray.getJSONObject(0);
                jsonArray.remove(0);

                if (firstObj.containsKey("id")) {
                    gatewayMac = firstObj.getString("id");
                    hubTime = parseTimestamp(firstObj.getString("time"), uploadTime);
                }
            } else if (payloadValidator.getType() == JSONValidator.Type.Object) {
                // Object payload: device records come from upload_datas and the header from
                // base_info; without upload_datas jsonArray stays null and the method returns
                // null.
                JSONObject payloadObj = jsonData.getJSONObject("payload");
                if (payloadObj.containsKey("upload_datas")) {
                    jsonArray = payloadObj.getJSONArray("upload_datas");
                    if (payloadObj.containsKey("base_info")) {
                        JSONObject baseInfo = payloadObj.getJSONObject("base_info");
                        gatewayMac = baseInfo.getString("id");
                        hubTime = parseTimestamp(baseInfo.getString("time"), uploadTime);
                    }
                }
            } else {
                return null;
            }
        }

        // Null here for a top-level plain JSON value or an object payload lacking upload_datas.
        if (jsonArray == null) {
            return null;
        }

        // 轉換成JsonObject的對象
        List<JSONObject> jsonObjectList = JSONObject.parseArray(jsonArray.toJSONString(), JSONObject.class);
        // An array that held only the header leaves nothing to decode.
        if (CollectionUtils.isEmpty(jsonObjectList)) {
            return null;
        }

        return parseDeviceJsonData(jsonObjectList, uploadTime, hubTime, gatewayMac, miobandRegex, ropeNameRegex, miopodNameRegex);
    }


    /**
     * 解析裝置廣播的JsonObject對象(過濾)
     *
     * @param list            裝置廣播數據的JsonObject列表
     * @param uploadTime      本次上傳數據的時間戳
     * @param time            裝置廣播的時間
     * @param gatewayMac      網關的Mac地址
     * @param miobandRegex    MioBand的廣播名的正則表達式
     * @param ropeNameRegex   跳繩的廣播名的正則表達式
     * @param miopodNameRegex MioPod的廣播名的正則表達式
     * @return 返回心率的解析結果
     */
    private static BleRecordDto parseDeviceJsonData(List<JSONObject> list, Date uploadTime, Date time,
                                                    String gatewayMac, String miobandRegex, String ropeNameRegex,
                                                    String miopodNameRegex) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // One list per device family; a record lands in at most one list because each matching
        // branch ends the iteration.
        List<HrRecordDetailDto> hrList = new ArrayList<>();
        List<HrRecordDetailDto> miopodHrList = new ArrayList<>();
        List<RopeRecordDetailDto> ropeList = new ArrayList<>();
        List<HrRecordDetailDto> hw805HrList = new ArrayList<>();

        for (JSONObject jsonObj : list) {
            String adData = jsonObj.getString("adv");
            // Records without adv are skipped before any name check, since the name is read from
            // adv.
            if (StringUtils.isEmpty(adData)) {
                continue;
            }
            Integer rssi = jsonObj.getInteger("rssi");
            String mac = jsonObj.getString("mac");

            // 解析出裝置名
            String name = DeviceProtocolDecoder.getName(adData);
            // Records whose advertised name cannot be read are dropped.
            if (StringUtils.isEmpty(name)) {
                continue;
            }

            //Mio band 设备
            String scanData = jsonObj.getString("rsp");
            // Families are tried in the order Mio band, rope, MioPod, HW805, so a name matching
            // several patterns goes to the first; a name matching none is dropped.
            if (Pattern.matches(miobandRegex, name)) {
                HrRecordDto mioBandRecord = DeviceProtocolDecoder.decodeMioBandRecord(adData);
                // Only readings with hr above 0 are kept; the copy's mac is replaced by the
                // gateway-reported mac and its time set to the batch time, which is null when the
                // header had no id.
                if (mioBandRecord != null && mioBandRecord.getHr() > 0) {
                    HrRecordDetailDto dto = copy(mioBandRecord, HrRecordDetailDto.class);
                    dto.setMac(mac);
                    dto.setTime(time);
                    // rssi is set only when the gateway sent one, so it stays null otherwise.
                    if (rssi != null) {
                        dto.setRssi(rssi);
                    }
                    hrList.add(dto);
                }
                continue;
            }

            // 跳绳设备
            if (Pattern.matches(ropeNameRegex, name)) {
                if (StringUtils.isEmpty(scanData) && StringUtils.isEmpty(adData)) {
                    continue;
                }
                // The scan response rsp is tried first and adv is the fallback; the record is
                // skipped only when neither decodes.
                RopeRecordDto ropeData = DeviceProtocolDecoder.decodeRopeData(scanData);
                if (null == ropeData) {
                    ropeData = DeviceProtocolDecoder.decodeRopeData(adData);
                    if (null == ropeData) {
                        continue;
                    }
                }

                // Unlike the heart-rate branches, mac is not set from the gateway record, so it
                // keeps whatever the copy carried over from ropeData.
                RopeRecordDetailDto dto = copy(ropeData, RopeRecordDetailDto.class);
                dto.setTime(time);
                if (rssi != null) {
                    dto.setRssi(rssi);
                }

                ropeList.add(dto);
                continue;
            }

            // MioPod
            if (Pattern.matches(miopodNameRegex, name)) {
                // MioPod heart rate is read only from rsp; a missing rsp, a null rate or a rate of
                // 0 drops the record.
                if (StringUtils.isEmpty(scanData)) {
                    continue;
                }
                Integer hr = DeviceProtocolDecoder.decodeMioPodHr(scanData);
                if (hr == null || hr.intValue() == 0) {
                    continue;
                }
                // Built directly rather than copied, so only hr, time, mac and rssi are filled and
                // the other HrRecordDto fields keep their defaults.
                HrRecordDetailDto hrRecord = new HrRecordDetailDto();
                hrRecord.setHr(hr);
                hrRecord.setTime(time);
                hrRecord.setMac(mac);
                if (null != rssi) {
                    hrRecord.setRssi(rssi);
                }
                miopodHrList.add(hrRecord);
                continue;
            }

            // HW805
            if (Pattern.matches("HW805-.*", name)) {
                if (StringUtils.isEmpty(adData)) {
                    continue;
                }
                HrRecordDto hrRecord = DeviceProtocolDecoder.decodeHW805Record(adData);
                if (hrRecord != null && hrRecord.getHr() > 0) {
                    HrRecordDetailDto dto = copy(hrRecord, HrRecordDetailDto.class);
                    dto.setMac(mac);
                    dto.setTime(time);
                    if (null != rssi) {
                        dto.setRssi(rssi);
                    }
                    hw805HrList.add(dto);
                }
            }
        }

        // Null only when all four lists are empty; otherwise all four are set, empty ones
        // included, so callers get non-null lists.
        if (CollectionUtils.isEmpty(hrList) && CollectionUtils.isEmpty(ropeList) && CollectionUtils.isEmpty(miopodHrList) && CollectionUtils.isEmpty(hw805HrList)) {
            return null;
        }

        BleRecordDto result = new BleRecordDto();
        result.setHrList(hrList);
        result.setRopeList(ropeList);
        result.setMiopodHrList(miopodHrList);
        result.setHw805HrList(hw805HrList);
        result.setUploadTime(uploadTime);
        result.setGatewayMac(gatewayMac);
        // Always false from this parser; aojList is not set here and stays null.
        result.setGatewayConnectable(false);
        return result;
    }

    /**
     * 解析上傳時間
     *
     * @param timestamp 數據包的上傳時間
     * @return 返回解析后的上傳時間
     */
    private static Date parseTimestamp(String timestamp) {
        if (StringUtils.isEmpty(timestamp)) {
            return null;
        }

        Date time = null;
        try {
            // Example: a 19-character string uses the seconds pattern; a 24-character string is
            // cut to 23 and parsed with milliseconds; a 21-character string makes substring throw,
            // which is caught and yields null.
            if (timestamp.length() == timestampShortFormat.length()) {
                time = DateUtils.parseDate(timestamp, timestampShortFormat);
            } else {
                time = DateUtils.parseDate(timestamp.substring(0, timestampFormat.length()), timestampFormat);
            }
            return time;
        } catch (ParseException | IndexOutOfBoundsException e) {
            // Parse failures and too-short strings both mean no timestamp, so the two-argument
            // overload falls back to the upload time.
            return null;
        }
    }

    // 解析時間不在上傳時間前5分鐘內時，使用上傳時間
    private static Date parseTimestamp(String timestamp, Date uploadTime) {
        Date time = parseTimestamp(timestamp);
        // Keeps the parsed time only within uploadTime minus 5 minutes up to uploadTime. Example:
        // with upload at 12:00:00, 11:57:30 is kept, while 11:54:59 or 12:00:01 becomes 12:00:00;
        // a missing or unparsable timestamp also gives uploadTime.
        if (time == null || time.before(DateUtils.addMinutes(uploadTime, -5)) || time.after(uploadTime)) {
            return uploadTime;
        } else {
            return time;
        }
    }

    /**
     * Creates clazz through its no-argument constructor and copies same-named properties from src
     * with BeanUtils; any failure, including a missing constructor, is rethrown unchecked.
     */
    private static <T> T copy(Object src, Class<T> clazz) {
        T result = null;
        try {
            result = clazz.getDeclaredConstructor().newInstance();
            // Registers on the shared BeanUtilsBean instance, so later BeanUtils calls in the same
            // context are affected too; the DateConverter registered next replaces this one for
            // java.util.Date, and its null default turns an unconvertible Date into null instead
            // of an exception.
            BeanUtilsBean.getInstance().getConvertUtils().register(new SqlDateConverter(null), java.util.Date.class);
            BeanUtilsBean.getInstance().getConvertUtils().register(new DateConverter(null), java.util.Date.class);
            BeanUtils.copyProperties(result, src);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

}
