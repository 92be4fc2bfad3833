package cn.solderix.sdk.device.protocol.di.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GatewayStatusTest {

    @Test
    void parsesGatewayStatusWithSnakeCaseUpdateKeys() {
        GatewayStatus status = GatewayStatus.parseFromJson("{\"mac\":\"CC:1B:E0:E0:00:01\",\"model\":\"X1000\","
                + "\"time\":1700000000,\"status\":\"online\",\"version\":\"2.0.1\","
                + "\"update_version\":\"2.0.2\",\"update_status\":\"updating\",\"update_progress\":40}");
        assertEquals("CC:1B:E0:E0:00:01", status.getMac());
        assertEquals("X1000", status.getModel());
        assertEquals(1700000000L, status.getTime());
        assertEquals("online", status.getStatus());
        assertEquals("2.0.1", status.getVersion());
        assertEquals("2.0.2", status.getUpdate_version());
        assertEquals("updating", status.getUpdate_status());
        assertEquals(40, status.getUpdate_progress());
        assertNull(GatewayStatus.parseFromJson("{\"mac\":\"CC:1B:E0:E0:00:01\"}").getUpdate_progress());
    }
}
