package cn.solderix.sdk.device.protocol.di.event;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GatewayStateEventTest {

    @Test
    void parsesStateAndSourceByName() {
        GatewayStateEvent event = GatewayStateEvent.parseFromJson("{\"gatewayMac\":\"CC:1B:E0:E0:00:01\",\"model\":\"X1000\","
                + "\"timestamp\":1700000000123,\"state\":\"OFFLINE\",\"source\":\"MQTT\"}");
        assertEquals("CC:1B:E0:E0:00:01", event.getGatewayMac());
        assertEquals("X1000", event.getModel());
        assertEquals(1700000000123L, event.getTimestamp());
        assertEquals(GatewayStateEvent.State.OFFLINE, event.getState());
        assertEquals(GatewayStateEvent.GatewaySource.MQTT, event.getSource());
    }
}
