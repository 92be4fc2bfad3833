/*
 * One entry of the list in a "data.notification" message: a device event identified by handle and
 * id, naming service and characteristic, with a typed value string.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * @ClassName: DeviceNotificationEvent
 * @Description: 设备事件推送
 */
@Setter
@Getter
public class DeviceNotificationEvent implements Serializable {
  private static final long serialVersionUID = 6350877369065125086L;

  private int handle; // 1
  private String id;
  private String service;
  private String characteristic;
  private String dataType;
  private String value; // 0100
}
