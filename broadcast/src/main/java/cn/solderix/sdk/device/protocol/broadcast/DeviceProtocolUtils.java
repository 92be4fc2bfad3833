/*
 * Turns a BLE gateway upload in JSON into one BleRecordDto of decoded heart-rate, jump-rope and
 * AOJ broadcast records. parseBleData accepts a bare array, an object with a "payload" array or a
 * "data.scan" action object, and hands other formats to EWUtils. It groups entries by advertised
 * name and routes each group by regex to a per-device parser. Those parsers decode adData or
 * scanData through DeviceProtocolDecoder, take the MAC from "bdaddrs" and clamp each reading time
 * to the upload time. Rope battery levels seen in scan responses are kept in a static cache keyed
 * by MAC so later packets without a battery can be filled in.
 */
package cn.solderix.sdk.device.protocol.broadcast;

import cn.solderix.sdk.device.protocol.broadcast.dto.AOJBroadcastInfo;
import cn.solderix.sdk.device.protocol.broadcast.dto.BleRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;
import com.alibaba.fastjson.JSONValidator.Type;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no per-call state; the only shared mutable state is ROPE_BATTERY_CACHE, which every call
 * and thread uses.
 */
public class DeviceProtocolUtils {
	
	/**
	 * mioband
	 */
	public static final String DEFAULT_MIOBAND_NAME_REGEX = "Mio .*";
	
	/**
	 * 碧智能跳绳
	 */
	public static final String DEFAULT_ROPE_NAME_REGEX = "JC-.*";
	
	/**
	 * mioPOD
	 */
	public static final String DEFAULT_MIOPOD_NAME_REGEX = "mioPOD .*";
	
	/**
	 * HW805胸带
	 */
	public static final String DEFAULT_HW805_NAME_REGEX = "HW805-.*";
	
	/**
	 * AOJ-BM200心率手表
	 */
	public static final String DEFAULT_AOJ_NAME_REGEX = "AOJ-20A";
	
	/**
	 * mioband广播服务UUID
	 */
	public static final String MIOBAND_UUID = "ac00";
	
	/**
	 * 跳绳广播服务UUID
	 */
	public static final String ROPE_UUID = "ffd0";
	
	/**
	 * 燕禾手环/弦儿广播服务UUID
	 */
	public static final String YANHE_UUID = "fe51";
	
	/**
	 * 心率广播服务UUID
	 */
	public static final String HEART_RATE_UUID = "18d0";
	
	/**
	 * Only strings ending in "CST" or "GMT" are read; anything else, or text that fails to parse,
	 * gives null. The rest is parsed with the pattern yyyy-MM-dd HH:mm:ss.SSS in the JVM default
	 * zone, and GMT values are then moved forward eight hours.
	 */
	private static Date parseTimestamp(String s) {
		if (StringUtils.isEmpty(s)) return null;
		
		// CST时区，东八区
		if (s.endsWith("CST")) {
			try {
				// Cutting four characters assumes exactly one separator character sits between the
				// time and the three-letter zone code.
				return DateUtils.parseDate(s.substring(0, s.length() - 4), 
						"yyyy-MM-dd HH:mm:ss.SSS");
			} catch (ParseException e) {
				return null;
			}
		}
		// GMT时区，0时区，需+8小时
		if (s.endsWith("GMT")) {				
			try {
				Date date = DateUtils.parseDate(s.substring(0, s.length() - 4), 
						"yyyy-MM-dd HH:mm:ss.SSS");
				
				return DateUtils.addHours(date, 8);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Uses the default mio band, rope and mioPOD name patterns.
	 */
	public static BleRecordDto parseBleData(String jsonString) {
		return parseBleData(jsonString, DEFAULT_MIOBAND_NAME_REGEX, DEFAULT_ROPE_NAME_REGEX, DEFAULT_MIOPOD_NAME_REGEX);
	}
	
	/**
	 * Returns null for empty input, for JSON of no usable shape, or when no entry decodes to any
	 * record. It throws IllegalArgumentException if any of the three patterns is empty.
	 */
	public static BleRecordDto parseBleData(String jsonString, String miobandNameRegex, String ropeNameRegex, String miopodNameRegex) {
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}
		
		if (StringUtils.isAnyEmpty(miobandNameRegex, ropeNameRegex, miopodNameRegex)) {
			throw new IllegalArgumentException("regex is required.");
		}
		
		JSONArray payloadJsonArray = null;

		// Server receive time, replaced only when a payload wrapper carries "timemills" as epoch
		// milliseconds.
		Date uploadTimestamp = new Date();
		
		JSONObject jsonObject = null;
		JSONValidator jsonValidator = JSONValidator.from(jsonString);
		Type type = jsonValidator.getType();
		if (type == null) {
			return null;
		}
		
		String gatewayMac = null;
		
		// A bare array has no wrapper, so the gateway MAC stays null and the upload time stays the
		// receive time.
		if (type == Type.Array) {
			payloadJsonArray = JSONArray.parseArray(jsonString);
		} else if (type == Type.Object) {
			jsonObject = JSONObject.parseObject(jsonString);
			
			if (jsonObject.containsKey("payload")) {
				if (jsonObject.containsKey("timemills")) {
					uploadTimestamp = new Date(jsonObject.getLong("timemills"));
				}
				
				if (jsonObject.containsKey("devicename")) {
					// The "devicename" value is used as the gateway MAC as it stands, with no
					// colons removed.
					gatewayMac = jsonObject.getString("devicename");
				}
				
				JSONValidator validator = JSONValidator.from(jsonObject.getString("payload"));
				Type payloadType = validator.getType();
				if (payloadType == null) {
					return null;
				}
				
				// An object payload belongs to the format EWUtils reads, so the whole original
				// string is handed over. Any payload that is neither an array nor an object gives
				// null.
				if (payloadType != Type.Array) {
					if (payloadType == Type.Object) {
						return EWUtils.parseBleData(jsonString, miobandNameRegex, ropeNameRegex, miopodNameRegex);
					}
					return null;
				}
				
				payloadJsonArray = jsonObject.getJSONArray("payload");
			} else if (jsonObject.containsKey("action") && StringUtils.equals("data.scan", jsonObject.getString("action"))) {
				if (!jsonObject.containsKey("data")) return null;
				
				if (jsonObject.containsKey("gateway")) {
					// Colons are stripped, so the gateway MAC has the same bare-hex form as the
					// device MACs from getMac.
					gatewayMac = jsonObject.getString("gateway").replaceAll(":", "");
				}
				
				payloadJsonArray = jsonObject.getJSONArray("data");
			} else {
				return null;
			}
		}
		
		// Re-parsing yields one JSONObject per entry, ready for grouping by name.
		List<JSONObject> jsonBeans = JSONObject.parseArray(payloadJsonArray.toJSONString(), JSONObject.class);
		
		if (CollectionUtils.isEmpty(jsonBeans)) {
			return null;
		}

		final Date uploadTime = uploadTimestamp;
		JSONObject jsonObj = jsonBeans.get(0);
		// Only the first entry is checked. An "id" there sends the whole input to EWUtils, unless
		// it came as a data.scan action.
		if (jsonObj.containsKey("id") && (jsonObject == null || !jsonObject.containsKey("action"))) {	// 带id字段的数据交由EWUtils解析
			return EWUtils.parseBleData(jsonString, miobandNameRegex, ropeNameRegex, miopodNameRegex);
		}

		List<HrRecordDetailDto> hrList = new ArrayList<>();
		List<HrRecordDetailDto> miopodHrList = new ArrayList<>();
		List<HrRecordDetailDto> hw805HrList = new ArrayList<>();
		List<RopeRecordDetailDto> ropeList = new ArrayList<>();
		List<AOJBroadcastInfo> aojBroadcastList = new ArrayList<>();
		// Grouping by name lets each name be matched against the regexes once for the whole group.
		// Unnamed devices fall in the "" group, which parseDeviceJsonDataByName skips.
		jsonBeans.stream().collect(Collectors.groupingBy(p -> StringUtils.defaultString(p.getString("name")))).forEach((k, v) -> {
			BleRecordDto dto = parseDeviceJsonDataByName(miobandNameRegex, ropeNameRegex, miopodNameRegex, k, v, uploadTime);
			if (dto != null) {
				if (!CollectionUtils.isEmpty(dto.getHrList())) {
					hrList.addAll(dto.getHrList());
				}
				if (!CollectionUtils.isEmpty(dto.getMiopodHrList())) {
					miopodHrList.addAll(dto.getMiopodHrList());
				}
				if (!CollectionUtils.isEmpty(dto.getRopeList())) {
					ropeList.addAll(dto.getRopeList());
				}
				if (!CollectionUtils.isEmpty(dto.getHw805HrList())) {
					hw805HrList.addAll(dto.getHw805HrList());
				}
				if (!CollectionUtils.isEmpty(dto.getAojList())) {
					aojBroadcastList.addAll(dto.getAojList());
				}
			}
		});

		// When no group produced a record, the caller gets null rather than an empty DTO.
		if (CollectionUtils.isEmpty(hrList) && CollectionUtils.isEmpty(miopodHrList) && CollectionUtils.isEmpty(ropeList) && CollectionUtils.isEmpty(hw805HrList)
				&& CollectionUtils.isEmpty(aojBroadcastList)) {
			return null;
		}
		
		BleRecordDto data = new BleRecordDto();
		data.setHrList(hrList);
		data.setRopeList(ropeList);
		data.setMiopodHrList(miopodHrList);
		data.setHw805HrList(hw805HrList);
		data.setAojList(aojBroadcastList);
		data.setUploadTime(uploadTimestamp);
		data.setGatewayMac(gatewayMac);
		// Set to true on every result built on this path.
		data.setGatewayConnectable(true);
		return data;
	}
	
	/**
	 * Patterns are tried in a fixed order and the first match wins. For example, a name matching
	 * both the mio band and rope patterns goes only to the mio band parser. HW805 and AOJ always
	 * use the class defaults. Pattern.matches needs a whole-string match, so only the exact name
	 * "AOJ-20A" reaches the AOJ parser. Upload time and gateway fields are left for the caller to
	 * set.
	 */
	private static BleRecordDto parseDeviceJsonDataByName(String miobandNameRegex, String ropeNameRegex, String miopodNameRegex, String deviceName, List<JSONObject> jsonBeans, Date uploadTime) {
		if (StringUtils.isEmpty(deviceName) || CollectionUtils.isEmpty(jsonBeans)) {
			return null;
		}
		
		List<HrRecordDetailDto> bandDataList = null;
		List<RopeRecordDetailDto> ropeList = null;
		List<HrRecordDetailDto> miopodHrList = null;
		List<HrRecordDetailDto> hw805HrList = null;
		List<AOJBroadcastInfo> aojList = null;
		
		if (Pattern.matches(miobandNameRegex, deviceName)) {
			bandDataList = parseMioBandData(jsonBeans, uploadTime);
		} else if (Pattern.matches(ropeNameRegex, deviceName)) {
			ropeList = parseRopeData(jsonBeans, uploadTime);
		} else if (Pattern.matches(miopodNameRegex, deviceName)) {
			miopodHrList = parseMiopodData(jsonBeans, uploadTime);
		} else if (Pattern.matches(DEFAULT_HW805_NAME_REGEX, deviceName)) {
			hw805HrList = parseHW805Data(jsonBeans, uploadTime);
		} else if (Pattern.matches(DEFAULT_AOJ_NAME_REGEX, deviceName)) {
			aojList = parseAOJData(jsonBeans, uploadTime);
		}
		
		if (CollectionUtils.isEmpty(bandDataList) 
				&& CollectionUtils.isEmpty(ropeList) 
				&& CollectionUtils.isEmpty(miopodHrList) 
				&& CollectionUtils.isEmpty(hw805HrList) 
				&& CollectionUtils.isEmpty(aojList)
				) {
			return null;
		}
		
		BleRecordDto data = new BleRecordDto();
		data.setRopeList(ropeList);
		data.setHrList(bandDataList);
		data.setMiopodHrList(miopodHrList);
		data.setHw805HrList(hw805HrList);
		data.setAojList(aojList);
		
		return data;
	}
	
	/**
	 * Keeps the device time only if it lies in the inclusive window from five minutes before
	 * uploadTime up to uploadTime; otherwise uploadTime is used. For example, with an upload at
	 * 12:00:00, a reading at 11:57 is kept, while one at 11:54 or 12:01 becomes 12:00:00.
	 */
	private static Date parseTimestamp(String timestamp, Date uploadTime) {
		Date date = parseTimestamp(timestamp);		
		if (date != null && !date.before(DateUtils.addMinutes(uploadTime, -5)) && !date.after(uploadTime)) {
			return date;
		} else {
			return uploadTime;
		}
	}
	
	/**
	 * Skips entries with no adData or no MAC. An undecodable packet that still has an RSSI becomes
	 * a presence-only record carrying RSSI and MAC. A decoded packet is kept only when its heart
	 * rate is above zero.
	 */
	private static List<HrRecordDetailDto> parseMioBandData(List<JSONObject> jsonBeans, Date uploadTimestamp) {
		if (jsonBeans == null || jsonBeans.isEmpty()) {
			return null;
		}
		
		List<HrRecordDetailDto> dataList = new ArrayList<>();
		
		for (JSONObject jsonObject : jsonBeans) {
			Date timestamp = parseTimestamp(jsonObject.getString("timestamp"), uploadTimestamp);

			String adData = jsonObject.getString("adData");
			if (StringUtils.isEmpty(adData)) {
				continue;
			}
			
			HrRecordDto record = DeviceProtocolDecoder.decodeMioBandRecord(adData);
			
			Integer rssi = jsonObject.getInteger("rssi");
			
			String mac = getMac(jsonObject);
			if (StringUtils.isEmpty(mac)) {
				continue;
			}
			
			if (record == null && rssi != null) {
				HrRecordDetailDto hrRecord = new HrRecordDetailDto();
				hrRecord.setTime(timestamp);
				hrRecord.setRssi(rssi);
				hrRecord.setMac(mac);
				dataList.add(hrRecord);
			} else if (record != null && record.getHr() > 0) {
				// The MAC here is whatever copy brought over from the decoded record; the
				// "bdaddrs" MAC only gates the entry and is not set on it.
				HrRecordDetailDto hrRecord = copy(record, HrRecordDetailDto.class);
			
				hrRecord.setTime(timestamp);
				if (rssi != null) {
					hrRecord.setRssi(rssi);
				}
				
				dataList.add(hrRecord);
			}
		}
		
		return dataList;
	}
	
	/**
	 * Unlike the mio band parser, this emits a record for every entry that has adData and a MAC,
	 * even when decoding fails or RSSI is missing. The heart rate is not filtered.
	 */
	private static List<HrRecordDetailDto> parseHW805Data(List<JSONObject> jsonBeans, Date uploadTimestamp) {
		if (jsonBeans == null || jsonBeans.isEmpty()) {
			return null;
		}
		
		List<HrRecordDetailDto> dataList = new ArrayList<>();
		
		for (JSONObject jsonObject : jsonBeans) {
			Date timestamp = parseTimestamp(jsonObject.getString("timestamp"), uploadTimestamp);

			String adData = jsonObject.getString("adData");
			if (StringUtils.isEmpty(adData)) {
				continue;
			}
			
			HrRecordDto record = DeviceProtocolDecoder.decodeHW805Record(adData);
			
			Integer rssi = jsonObject.getInteger("rssi");
			
			String mac = getMac(jsonObject);
			if (StringUtils.isEmpty(mac)) {
				continue;
			}
			
			if (record == null) {
				HrRecordDetailDto hrRecord = new HrRecordDetailDto();
				hrRecord.setTime(timestamp);
				hrRecord.setRssi(rssi);
				hrRecord.setMac(mac);
				dataList.add(hrRecord);
			} else {
				HrRecordDetailDto hrRecord = copy(record, HrRecordDetailDto.class);
			
				hrRecord.setTime(timestamp);
				// The "bdaddrs" MAC overrides any MAC copied from the decoded record.
				hrRecord.setMac(mac);
				hrRecord.setRssi(rssi);
				
				dataList.add(hrRecord);
			}
		}
		
		return dataList;
	}
	
	/**
	 * scanData is decoded first. If it yields a battery, it is treated as a battery-only response:
	 * the level is cached, and the reading comes from adData with that battery attached. If
	 * scanData fails to decode, adData alone is used. A missing battery is filled from the cache.
	 */
	private static List<RopeRecordDetailDto> parseRopeData(List<JSONObject> jsonBeans, Date uploadTimestamp) {
		if (jsonBeans == null || jsonBeans.isEmpty()) {
			return null;
		}
		
		List<RopeRecordDetailDto> dataList = new ArrayList<>();
			
		for (JSONObject jsonObject : jsonBeans) {
			Date timestamp = parseTimestamp(jsonObject.getString("timestamp"), uploadTimestamp);
			
			String scanData = jsonObject.getString("scanData");
			String adData = jsonObject.getString("adData");
			if (StringUtils.isEmpty(scanData) && StringUtils.isEmpty(adData)) {
				continue;
			}
			
			String mac = getMac(jsonObject);
			if (StringUtils.isEmpty(mac)) {
				continue;
			}
			
			RopeRecordDto ropeData = DeviceProtocolDecoder.decodeRopeData(scanData);
			if (ropeData == null) {
				ropeData = DeviceProtocolDecoder.decodeRopeData(adData);
				if (ropeData == null) {
					continue;
				}
			} else if (ropeData.getBattery() != null){
				Integer battery = ropeData.getBattery();
				
				// The level is cached before adData is checked, so it is kept even when this entry
				// is then skipped.
				cacheRopeBattery(mac, battery);

				ropeData = null;
				if (StringUtils.isEmpty(adData)) {	
					continue;
				}
				
				ropeData = DeviceProtocolDecoder.decodeRopeData(adData);
				if (ropeData == null) {	
					continue;
				}
				ropeData.setBattery(battery);
			}
			
			if (ropeData.getBattery() == null) {
				ropeData.setBattery(getCachedRopeBattery(mac));
			}
			
			RopeRecordDetailDto detailDto = copy(ropeData, RopeRecordDetailDto.class);
			
			detailDto.setTime(timestamp);
			
			Integer rssi = jsonObject.getInteger("rssi");
			if (rssi != null) {
				detailDto.setRssi(rssi);
			}
	
			dataList.add(detailDto);
		}
		
		// A second pass fills batteries cached by later entries of the same batch. It looks them
		// up by each record's own mac property, which comes from the decoded data rather than from
		// "bdaddrs".
		dataList.stream().filter(o -> o.getBattery() == null).forEach(o -> o.setBattery(getCachedRopeBattery(o.getMac())));
					
		return dataList;
	}
	
	private static void cacheRopeBattery(String mac, Integer battery) {
		ROPE_BATTERY_CACHE.put(mac, battery);
	}
	
	/**
	 * Any exception from the cache, including a miss whose loader gives null, is read as an
	 * unknown battery level.
	 */
	private static Integer getCachedRopeBattery(String mac) {
		Integer battery = null;
		try {
			battery = ROPE_BATTERY_CACHE.get(mac);
		} catch (Exception e) {
			// 未缓存时加载器返回null会抛异常，按无电量处理
		}
		
		return battery;
	}
	
	/**
	 * Holds up to 1000 MACs, each dropped ten minutes after its last write. A rope's battery is
	 * therefore reused only until ten minutes after its last battery-carrying scan response.
	 */
	private static final LoadingCache<String, Integer> ROPE_BATTERY_CACHE = CacheBuilder.newBuilder()
			.maximumSize(1000)
			.expireAfterWrite(10, TimeUnit.MINUTES)
			.build(CacheLoader.from(k -> loadRopeBatteryDefault(k)));
	
	/**
	 * Returns null, so the loader never supplies a value and every miss ends in
	 * getCachedRopeBattery's catch.
	 */
	private static Integer loadRopeBatteryDefault(String mac) {
		return null;
	}
	
	/**
	 * Reads only scanData. A heart rate of null or 0 counts as no reading, which gives an
	 * RSSI-only presence record when RSSI is present and nothing otherwise.
	 */
	private static List<HrRecordDetailDto> parseMiopodData(List<JSONObject> mioPODList, Date uploadTimestamp) {
		if (mioPODList == null || mioPODList.isEmpty()) {
			return null;
		}
		
		List<HrRecordDetailDto> detailDtoList = new ArrayList<>();
		
		for (JSONObject jsonObject : mioPODList) {
			Date timestamp = parseTimestamp(jsonObject.getString("timestamp"), uploadTimestamp);
			
			String scanData = jsonObject.getString("scanData");
			if (StringUtils.isEmpty(scanData)) {
				continue;
			}
			
			String mac = getMac(jsonObject);
			if (StringUtils.isEmpty(mac)) {
				continue;
			}
			
			Integer hr = DeviceProtocolDecoder.decodeMioPodHr(scanData);
			
			Integer rssi = jsonObject.getInteger("rssi");
			if (hr != null && hr != 0) {	// 0过滤
				HrRecordDetailDto dto = new HrRecordDetailDto();
				dto.setHr(hr);
				dto.setTime(timestamp);
				dto.setMac(mac);
				if (rssi != null) {
					dto.setRssi(rssi);
				}
				detailDtoList.add(dto);
			} else if (rssi != null) {
				HrRecordDetailDto dto = new HrRecordDetailDto();
				dto.setTime(timestamp);
				dto.setRssi(rssi);
				dto.setMac(mac);
				detailDtoList.add(dto);
			}
		}
		
		return detailDtoList;
	}
	
	/**
	 * Builds the target with its no-argument constructor and copies matching bean properties from
	 * src. Any failure is rethrown as a RuntimeException.
	 */
	private static <T> T copy(Object src, Class<T> clazz) {
		T dest = null;
		try {
			dest = clazz.getDeclaredConstructor().newInstance();
			
			// Both registrations target java.util.Date on the shared BeanUtilsBean instance on
			// every call. The second replaces the first, so DateConverter with a null default is
			// the one in effect.
			BeanUtilsBean.getInstance().getConvertUtils().register(new SqlDateConverter(null), java.util.Date.class);
			BeanUtilsBean.getInstance().getConvertUtils().register(new DateConverter(null), java.util.Date.class);

			BeanUtils.copyProperties(dest, src);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dest;
	}
	
	/**
	 * Skips entries with no scanData, undecodable scanData or no MAC. Time, MAC and RSSI are set
	 * directly on the decoded object, and RSSI may be null.
	 */
	private static List<AOJBroadcastInfo> parseAOJData(List<JSONObject> jsonBeans, Date uploadTimestamp) {
		if (jsonBeans == null || jsonBeans.isEmpty()) {
			return null;
		}
		
		List<AOJBroadcastInfo> dataList = new ArrayList<>();
			
		for (JSONObject jsonObject : jsonBeans) {
			Date timestamp = parseTimestamp(jsonObject.getString("timestamp"), uploadTimestamp);
			
			String scanData = jsonObject.getString("scanData");
			if (StringUtils.isEmpty(scanData)) {
				continue;
			}
			
			AOJBroadcastInfo broadcastInfo = DeviceProtocolDecoder.decodeAOJScanData(scanData);
			if (broadcastInfo == null) {
				continue;
			}
			Integer rssi = jsonObject.getInteger("rssi");
			
			String mac = getMac(jsonObject);
			if (StringUtils.isEmpty(mac)) {
				continue;
			}
			
			broadcastInfo.setTime(timestamp);
			broadcastInfo.setMac(mac);
			broadcastInfo.setRssi(rssi);
	
			dataList.add(broadcastInfo);
		}
		
		return dataList;
	}
	
	/**
	 * Uses only the first element of "bdaddrs" and ignores any others. Its "bdaddr" is returned
	 * with colons removed, or null when the array or that value is empty.
	 */
	private static String getMac(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.getJSONArray("bdaddrs");
		if (CollectionUtils.isEmpty(jsonArray)) {
			return null;
		}
		
		List<JSONObject> jsonBeans = JSONObject.parseArray(jsonArray.toJSONString(), JSONObject.class);
		
		String bdaddr = jsonBeans.get(0).getString("bdaddr");
		if (StringUtils.isEmpty(bdaddr)) {
			return null;
		}
		
		return bdaddr.replaceAll(":", "");
	}
	
}
