/*
 * Bundles the parameters of a gateway scan request: a ScanParams block of scan filters with preset
 * defaults, and a NotificationParams block whose use field defaults to uuid. Lombok generates
 * accessors for both nested serializable classes.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class StartScanParams implements Serializable {

  /**
   * 网关启动扫描，扫描设备的信息
   */
  private static final long serialVersionUID = -2481440530063749916L;
  private ScanParams start;
  private NotificationParams notification;

  /**
   * 网关扫描
   */
  @Setter
  @Getter
  public static class ScanParams implements Serializable {
    /**
     * These defaults are sent unless a caller overrides them.
     */
    private String use = "active"; // active;passive
    /**
     * The default holds three comma-separated name patterns, each ending in an asterisk.
     */
    private String filter_name = "mioPOD*,Mio*,JC-*";
    /**
     * This field, filter_uuid and filter_rssi have no default, so they stay null until a caller
     * sets them.
     */
    private String filter_mac;
    private String filter_uuid;
    private String timestamp = "1";
    private Integer filter_rssi;
    /**
     * Milliseconds: 10 * 1000 = 10000, so ten seconds.
     */
    private Integer filter_duplicates = 10 * 1000;// 10 secs
  }

  @Setter
  @Getter
  public static class NotificationParams implements Serializable {
    private String use = "uuid";// uuid，mac
  }
}
