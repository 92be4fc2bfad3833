/*
 * Carries the result of one gateway upload from EWUtils.parseBleData: per-family record lists plus
 * the upload time and the gateway mac taken from the batch header.
 */
package cn.solderix.sdk.device.protocol.broadcast.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description: 心率传输实体类
 */
@Getter
@Setter
public class BleRecordDto implements Serializable {
    private static final long serialVersionUID = 1L;
    // 心率广播数据列表
    private List<HrRecordDetailDto> hrList;
    // HW805心率广播数据列表
    private List<HrRecordDetailDto> hw805HrList;

    // mioPod心率广播数据列表
    private List<HrRecordDetailDto> miopodHrList;

    // 跳绳广播数据列表
    private List<RopeRecordDetailDto> ropeList;

    /**
     * Not filled by parseBleData, so it is null on its results.
     */
    private List<AOJBroadcastInfo> aojList;

    // 网关上传数据时间戳
    private Date uploadTime;
    // 网关mac
    private String gatewayMac;

    /**
     * parseDeviceJsonData always sets this to false.
     */
    private boolean gatewayConnectable;
}
