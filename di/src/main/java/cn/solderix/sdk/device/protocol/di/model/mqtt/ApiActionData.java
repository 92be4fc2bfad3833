/*
 * Holds the payload of an "api" action message: target url, HTTP-style method and a body of any
 * JSON shape.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ApiActionData implements Serializable {
  private static final long serialVersionUID = 6350877369065125086L;

  private String url;
  private String method;
  private Object body;

}
