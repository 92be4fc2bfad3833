/*
 * One entry of the list carried by a "data.connection_state" message, reporting the connection
 * state for a handle, the chip id and a reason such as a timeout.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

///////////////////////////////////////////////////// 服务器应答设备 发送数据结构体 /////////////////////////////////////////////////////

/**
 * 设备连接状态事件推送
 */
@Setter
@Getter
public class DeviceConnectionState implements Serializable {
  private static final long serialVersionUID = 9157690580601707127L;

  private String handle;
  private String connectionState;// connected
  private Integer chipId;
  private String reason; // connection timeout
}
