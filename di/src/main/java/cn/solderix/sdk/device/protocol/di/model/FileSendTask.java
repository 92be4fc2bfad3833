/*
 * Copies a MioBand file-send request from its protobuf message into a serializable task holding
 * the task id, file type, file name, file size and MD5.
 */
package cn.solderix.sdk.device.protocol.di.model;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.protobuf.mioband.MioBandPB;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileSendTask implements Serializable {

    private static final long serialVersionUID = 3306603046307362369L;

    long taskId;

    int fileType;

    String filename;

    long fileSize;

    String md5;

    public static FileSendTask fromFileSendRequest(MioBandPB.FileSendRequest_t fileSendRequest) {
        FileSendTask fileSendTask = new FileSendTask();
        fileSendTask.setFilename(fileSendRequest.getFilename());
        fileSendTask.setTaskId(fileSendRequest.getTaskId());
        fileSendTask.setFileSize(fileSendRequest.getFileSize());
        fileSendTask.setFileType(fileSendRequest.getFileType());
        // The MD5 arrives as a protobuf byte string and is stored as hex text produced by HexUtils
        // rather than as raw bytes.
        fileSendTask.setMd5(HexUtils.toHex(fileSendRequest.getMd5().toByteArray()));
        return fileSendTask;
    }
}
