/*
 * Checks that DeviceConnectionStateEvent.parseFromJson fills the gateway MAC, device MAC and long
 * timestamp from their JSON keys, and maps the "state" string to the ConnectionState constant with
 * the same name, here DISCONNECTED.
 */
package cn.solderix.sdk.device.protocol.di.event;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeviceConnectionStateEventTest {

    @Test
    void parsesConnectionStateByName() {
        DeviceConnectionStateEvent event = DeviceConnectionStateEvent.parseFromJson("{\"gatewayMac\":\"A0:00:00:00:00:01\","
                + "\"mac\":\"AA:BB:CC:DD:EE:FF\",\"timestamp\":1700000000123,\"state\":\"DISCONNECTED\"}");
        assertEquals("A0:00:00:00:00:01", event.getGatewayMac());
        assertEquals("AA:BB:CC:DD:EE:FF", event.getMac());
        assertEquals(1700000000123L, event.getTimestamp());
        assertEquals(DeviceConnectionStateEvent.ConnectionState.DISCONNECTED, event.getState());
    }
}
