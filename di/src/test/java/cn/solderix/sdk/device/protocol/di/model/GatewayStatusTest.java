/*
 * Checks that GatewayStatus.parseFromJson binds the snake_case keys update_version, update_status
 * and update_progress to getters of the same names, alongside mac, model, time, status and
 * version.
 */
package cn.solderix.sdk.device.protocol.di.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GatewayStatusTest {

    @Test
    void parsesGatewayStatusWithSnakeCaseUpdateKeys() {
        GatewayStatus status = GatewayStatus.parseFromJson("{\"mac\":\"A0:00:00:00:00:01\",\"model\":\"GW-2\","
                + "\"time\":1700000000,\"status\":\"online\",\"version\":\"2.0.1\","
                + "\"update_version\":\"2.0.2\",\"update_status\":\"updating\",\"update_progress\":40}");
        assertEquals("A0:00:00:00:00:01", status.getMac());
        assertEquals("GW-2", status.getModel());
        assertEquals(1700000000L, status.getTime());
        assertEquals("online", status.getStatus());
        assertEquals("2.0.1", status.getVersion());
        assertEquals("2.0.2", status.getUpdate_version());
        assertEquals("updating", status.getUpdate_status());
        assertEquals(40, status.getUpdate_progress());
        // update_progress is a reference type, so an absent key leaves it null rather than 0.
        assertNull(GatewayStatus.parseFromJson("{\"mac\":\"A0:00:00:00:00:01\"}").getUpdate_progress());
    }
}
