/*
 * Tests how GatewayMqttMessage.parseFromJsonString types the "data" field by the envelope's
 * "action". data.connection_state and data.notification give lists of DeviceConnectionState and
 * DeviceNotificationEvent, api_reply gives ApiReplyData, and api gives ApiActionData. Any other
 * action, or no action, keeps the value as fastjson parsed it, and a missing or JSON-null data
 * gives null. Input that is null, not a JSON object or truncated yields no message at all.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GatewayMqttMessageTest {

    /**
     * Wraps a data fragment in a full envelope with fixed id m1, timestamp 1700000000 and gateway
     * A0:00:00:00:00:01, so each case differs only in action and data. The fragment is spliced in
     * raw, so it must be valid JSON on its own.
     */
    private static GatewayMqttMessage parse(String action, String data) {
        return GatewayMqttMessage.parseFromJsonString("{\"id\":\"m1\",\"action\":\"" + action
                + "\",\"timestamp\":1700000000,\"gateway\":\"A0:00:00:00:00:01\",\"data\":" + data + "}");
    }

    @Test
    void typesTheDataOfEachAction() {
        GatewayMqttMessage msg = parse("data.connection_state",
                "[{\"handle\":\"AA:BB:CC:DD:EE:FF\",\"connectionState\":\"disconnected\",\"chipId\":1,\"reason\":\"connection timeout\"}]");
        assertEquals("m1", msg.getId());
        assertEquals(1700000000L, msg.getTimestamp());
        assertEquals("A0:00:00:00:00:01", msg.getGateway());
        // This is the DeviceConnectionState of the mqtt package: one entry per handle, with chipId
        // and reason rather than a nodes array.
        DeviceConnectionState state = (DeviceConnectionState) ((List<?>) msg.getData()).get(0);
        assertEquals("AA:BB:CC:DD:EE:FF", state.getHandle());
        assertEquals("disconnected", state.getConnectionState());
        assertEquals(1, state.getChipId());
        assertEquals("connection timeout", state.getReason());

        msg = parse("data.notification", "[{\"handle\":14,\"id\":\"AA:BB:CC:DD:EE:FF\",\"service\":\"fff0\","
                + "\"characteristic\":\"fff4\",\"dataType\":\"hex\",\"value\":\"0100\"}]");
        DeviceNotificationEvent event = (DeviceNotificationEvent) ((List<?>) msg.getData()).get(0);
        assertEquals(14, event.getHandle());
        assertEquals("AA:BB:CC:DD:EE:FF", event.getId());
        assertEquals("fff4", event.getCharacteristic());
        assertEquals("0100", event.getValue());

        // The reply body is typed as well, down to pairingStatusCode as a number and pairingStatus
        // as a string.
        msg = parse("api_reply", "{\"code\":200,\"body\":{\"service\":\"fff0\",\"characteristic\":\"fff1\",\"value\":\"01\","
                + "\"result\":\"ok\",\"pairingStatusCode\":3,\"pairingStatus\":\"pinFailed\"}}");
        ApiReplyData reply = (ApiReplyData) msg.getData();
        assertEquals(200, reply.getCode());
        assertEquals("fff1", reply.getBody().getCharacteristic());
        assertEquals("ok", reply.getBody().getResult());
        assertEquals(3, reply.getBody().getPairingStatusCode());
        assertEquals("pinFailed", reply.getBody().getPairingStatus());

        msg = parse("api", "{\"url\":\"/gap/nodes\",\"method\":\"GET\",\"body\":{\"n\":1}}");
        ApiActionData api = (ApiActionData) msg.getData();
        assertEquals("/gap/nodes", api.getUrl());
        assertEquals("GET", api.getMethod());
        // The api body is not typed any further and stays a fastjson JSONObject.
        assertEquals(1, ((JSONObject) api.getBody()).getIntValue("n"));
    }

    @Test
    void otherActionsNoActionOrNoDataKeepTheDataAsParsed() {
        // data.scan has no typed mapping, so its array stays a JSONArray.
        assertInstanceOf(JSONArray.class, parse("data.scan", "[{\"bdaddrs\":[]}]").getData());
        GatewayMqttMessage noAction = GatewayMqttMessage.parseFromJsonString("{\"id\":\"m2\",\"data\":{\"code\":200}}");
        assertNull(noAction.getAction());
        assertEquals(200, ((JSONObject) noAction.getData()).getIntValue("code"));
        GatewayMqttMessage noData = GatewayMqttMessage.parseFromJsonString("{\"action\":\"data.notification\"}");
        assertEquals("data.notification", noData.getAction());
        assertNull(noData.getData());
        // A literal null under data parses to null even for an action that would otherwise be
        // typed.
        assertNull(parse("api_reply", "null").getData());
    }

    @Test
    void nullForEmptyOrNonObjectInput() {
        assertNull(GatewayMqttMessage.parseFromJsonString(null));
        assertNull(GatewayMqttMessage.parseFromJsonString("[{\"action\":\"api\"}]"));
        // Truncated JSON gives null instead of throwing.
        assertNull(GatewayMqttMessage.parseFromJsonString("{\"action\":"));
    }
}
