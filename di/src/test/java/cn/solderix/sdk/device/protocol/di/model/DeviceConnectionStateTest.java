/*
 * Exercises DeviceConnectionState.parseFromJson on a "nodes" array, where each element becomes a
 * DeviceConnectionStateInfo. From those nodes, getConnectedMacList builds a list, in node order,
 * of the ids of nodes whose connectionState is "connected", with the colons removed. The other
 * tests pin the edge cases. A missing, null or non-array "nodes" gives no object at all. An empty
 * array gives an empty node list whose connected list is null.
 */
package cn.solderix.sdk.device.protocol.di.model;

import cn.solderix.sdk.device.protocol.di.model.DeviceConnectionState.DeviceConnectionStateInfo;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class DeviceConnectionStateTest {

    @Test
    void parsesNodesAndListsConnectedMacsWithoutColons() {
        DeviceConnectionState state = DeviceConnectionState.parseFromJson("{\"nodes\":["
                + "{\"type\":\"public\",\"bdaddrs\":{\"bdaddr\":\"AA:BB:CC:DD:EE:FF\",\"bdaddType\":\"public\"},\"chipId\":0,"
                + "\"handle\":\"AA:BB:CC:DD:EE:FF\",\"name\":\"MioPOD\",\"connectionState\":\"connected\",\"id\":\"AA:BB:CC:DD:EE:FF\"},"
                + "{\"name\":\"Dev-1\",\"connectionState\":\"disconnected\",\"id\":\"11:22:33:44:55:66\"},"
                + "{\"name\":\"Mio\",\"connectionState\":\"connected\",\"id\":\"01:02:03:04:05:06\",\"pairStatus\":\"paired\"}]}");
        DeviceConnectionStateInfo node = state.getNodes().get(0);
        assertEquals(3, state.getNodes().size());
        assertEquals("AA:BB:CC:DD:EE:FF", node.getBdaddrs().getBdaddr());
        assertEquals("public", node.getBdaddrs().getBdaddType());
        assertEquals(0, node.getChipId());
        assertEquals("MioPOD", node.getName());
        assertEquals("paired", state.getNodes().get(2).getPairStatus());
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and the disconnected "11:22:33:44:55:66" is
        // skipped.
        assertEquals(Arrays.asList("AABBCCDDEEFF", "010203040506"), state.getConnectedMacList());
    }

    @Test
    void nullWhenNodesAbsentOrNotAnArrayOrEmpty() {
        assertNull(DeviceConnectionState.parseFromJson("{}"));
        assertNull(DeviceConnectionState.parseFromJson("{\"nodes\":\"\"}"));

        DeviceConnectionState empty = DeviceConnectionState.parseFromJson("{\"nodes\":[]}");
        assertEquals(Collections.emptyList(), empty.getNodes());
        // With no nodes at all the list is null, not empty, unlike the all-disconnected case
        // below, which gives an empty list.
        assertNull(empty.getConnectedMacList());

        DeviceConnectionState none = DeviceConnectionState.parseFromJson(
                "{\"nodes\":[{\"connectionState\":\"disconnected\",\"id\":\"AA:BB:CC:DD:EE:FF\"}]}");
        assertEquals(Collections.emptyList(), none.getConnectedMacList());
    }

    @Test
    void nullWhenNodesIsNull() {
        assertNull(DeviceConnectionState.parseFromJson("{\"nodes\":null}"));
    }
}
