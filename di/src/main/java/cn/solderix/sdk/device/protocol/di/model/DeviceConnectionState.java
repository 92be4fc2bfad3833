/*
 * Models a list of Bluetooth connection nodes and picks out the devices that are currently
 * connected. The static parser first checks that the JSON has a nodes key holding an array, and
 * returns null otherwise. Only after that check does it bind the whole document, and
 * getConnectedMacList then filters the bound nodes.
 */
package cn.solderix.sdk.device.protocol.di.model;

import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * 设备蓝牙连接状态
 */
@Getter
@Setter
public class DeviceConnectionState implements Serializable {

    private static final long serialVersionUID = 6780113977803225721L;

    private List<DeviceConnectionStateInfo> nodes;

    /**
     * Returns null, not an empty list, when nodes is missing or empty. Otherwise it keeps only the
     * nodes whose state is exactly "connected" and strips the colons from their ids, so
     * "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
     */
    public List<String> getConnectedMacList() {
        if (this.getNodes() == null || this.getNodes().isEmpty()) {
            return null;
        }

        return this.getNodes().stream()
                .filter(o -> "connected".equals(o.getConnectionState()))
                .map(o -> o.getId().replaceAll(":", ""))
                .collect(Collectors.toList());
    }

    public static DeviceConnectionState parseFromJson(String json) {
        //nodes = null、[]、[*]
        JSONObject jsonObject = JSONObject.parseObject(json);
        // A missing key yields null; a key that is present with a JSON null value falls through to
        // the type check below.
        if (!jsonObject.containsKey("nodes")) {
            return null;
        }

        // 这里是因为空字符，对于[FastJson]来说也属于合法的json.json类型为JSONValidator.Type.String
        JSONValidator.Type type = jsonObject.get("nodes") == null ? null : JSONValidator.from(jsonObject.getString("nodes")).getType();
        if (type == null || type != JSONValidator.Type.Array) {
            return null;
        }

        return JsonUtils.toBean(json, DeviceConnectionState.class);
    }

    @Getter
    @Setter
    public static class DeviceConnectionStateInfo implements Serializable {

        private static final long serialVersionUID = -6071649405324386445L;

        private String type;
        private BleDeviceAddress bdaddrs;
        private Integer chipId;
        private String handle;
        private String name;
        private String connectionState;
        private String id;
        private String pairStatus;
    }
}
