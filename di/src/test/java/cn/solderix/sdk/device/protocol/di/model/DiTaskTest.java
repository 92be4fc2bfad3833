/*
 * Checks DiTaskType.parse: every constant maps back from its own code(), code 4 gives
 * 拉取MioBand手环数据, and an unknown code, a Long instead of an Integer, or null each give null.
 */
package cn.solderix.sdk.device.protocol.di.model;

import cn.solderix.sdk.device.protocol.di.model.DiTask.DiTaskType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DiTaskTest {

    @Test
    void taskTypeParsesItsIntegerCode() {
        assertEquals(DiTaskType.拉取MioBand手环数据, DiTaskType.parse(4));
        for (DiTaskType t : DiTaskType.values()) {
            assertEquals(t, DiTaskType.parse(t.code()));
        }
    }

    @Test
    void taskTypeIsNullForUnknownOrNonIntegerCodes() {
        assertNull(DiTaskType.parse(10));
        assertNull(DiTaskType.parse(4L));
        assertNull(DiTaskType.parse(null));
    }
}
