/*
 * Checks that GatewayStateEvent.parseFromJson reads gatewayMac, model and a long timestamp as
 * given, and turns the "state" and "source" strings into the State and GatewaySource constants
 * with exactly those names, OFFLINE and MQTT.
 */
package cn.solderix.sdk.device.protocol.di.event;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GatewayStateEventTest {

    @Test
    void parsesStateAndSourceByName() {
        GatewayStateEvent event = GatewayStateEvent.parseFromJson("{\"gatewayMac\":\"A0:00:00:00:00:01\",\"model\":\"GW-2\","
                + "\"timestamp\":1700000000123,\"state\":\"OFFLINE\",\"source\":\"MQTT\"}");
        assertEquals("A0:00:00:00:00:01", event.getGatewayMac());
        assertEquals("GW-2", event.getModel());
        assertEquals(1700000000123L, event.getTimestamp());
        assertEquals(GatewayStateEvent.State.OFFLINE, event.getState());
        assertEquals(GatewayStateEvent.GatewaySource.MQTT, event.getSource());
    }
}
