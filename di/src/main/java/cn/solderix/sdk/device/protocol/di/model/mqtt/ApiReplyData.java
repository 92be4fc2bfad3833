/*
 * Holds the payload of an "api_reply" message: a numeric code plus a body naming the service and
 * characteristic involved, with its value, a result and pairing status fields.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 回复api方式的数据协议
 */
@Setter
@Getter
public class ApiReplyData implements Serializable {
  private static final long serialVersionUID = 6350877369065125086L;

  private Integer code;
  private ApiReplyBody body;


  @Setter
  @Getter
  public static class ApiReplyBody implements Serializable {
    private static final long serialVersionUID = 6350877369065125086L;
    private String service;
    private String characteristic;
    private String value;
    private String result;
    /**
     * Numeric pairing status, kept alongside the textual pairingStatus below.
     */
    private Integer pairingStatusCode;

    /**
     * pinFailed
     */
    private String pairingStatus;
  }
}
