/*
 * Scan-start parameters with defaults of chip 0, active 1 and a name filter of three
 * comma-separated wildcard patterns. The MAC, UUID, RSSI, duplicate and value filters stay null
 * unless set.
 */
package cn.solderix.sdk.device.protocol.di.model;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 打开扫描参数
 */
@Getter
@Setter
public class OpenScanParams implements Serializable {

    private static final long serialVersionUID = -2481440530063749916L;

    private List<String> aps;
    private int chip = 0;
    private int active = 1;
    private String filter_name = "mioPOD*,Mio*,JC-*";
    private String filter_mac;
    private String filter_uuid;
    private Integer filter_rssi;
    private Integer filter_duplicates;
    private String filter_value;
}
