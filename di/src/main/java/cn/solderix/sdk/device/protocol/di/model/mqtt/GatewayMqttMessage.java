/*
 * Models the shared envelope of gateway MQTT messages and parses JSON text into it. Parsing first
 * binds the whole envelope, then reparses the text and replaces data with a typed value chosen by
 * action. The connection_state and notification actions yield lists, while api and api_reply yield
 * single objects. Any other action keeps data exactly as the first bind produced it.
 */
package cn.solderix.sdk.device.protocol.di.model.mqtt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * mqtt消息基础结构说明
 */
@Setter
@Getter
public class GatewayMqttMessage implements Serializable {
  private static final long serialVersionUID = 87522842487579805L;
  private String id;
  // .scan、.device_add_result、.device_control、device_remove_result、 data.notification、data.connection_state（消息类型：
  // 用于区分data和reply中的消息）
  private String action;
  private Long timestamp; // （s）
  private String gateway;
  /**
   * After parsing, the runtime type depends on action, as set in the switch below.
   */
  private Object data;

  /**
   * 将json字符串解析成GatewayMqttMessage响应结构
   * 
   * @param jsonString
   * @return 解析结果，空字符串或非json对象时为null
   */
  public static GatewayMqttMessage parseFromJsonString(String jsonString) {
    if (StringUtils.isEmpty(jsonString)) {
      return null;
    }
    // Rejects text that is not a JSON object, such as an array or a bare number, before any
    // binding.
    JSONValidator jsonValidator = JSONValidator.from(jsonString);
    if (jsonValidator.getType() == null || !JSONValidator.Type.Object.equals(jsonValidator.getType())) {
      return null;
    }

    GatewayMqttMessage mqttMessage = JSONObject.parseObject(jsonString, GatewayMqttMessage.class);

    // Without an action, data cannot be typed, so the message is returned as first bound.
    if (StringUtils.isEmpty(mqttMessage.getAction())) {
      return mqttMessage;
    }

    JSONObject jsonObject = JSONObject.parseObject(jsonString);
    // A missing data key leaves data as bound, but an explicit JSON null reaches the switch and
    // ends up as null data.
    if (!jsonObject.containsKey("data")) {
      return mqttMessage;
    }

    // For example, action "data.notification" with data [{"handle":1}] becomes a List holding one
    // DeviceNotificationEvent whose handle is 1.
    switch (mqttMessage.getAction()) {
      case "data.connection_state":
        JSONArray connectionStates = jsonObject.getJSONArray("data");
        mqttMessage.setData(connectionStates == null ? null : connectionStates.toJavaList(DeviceConnectionState.class));
        break;
      case "data.notification":
        JSONArray notificationEvents = jsonObject.getJSONArray("data");
        mqttMessage.setData(notificationEvents == null ? null : notificationEvents.toJavaList(DeviceNotificationEvent.class));
        break;
      case "api_reply":
        JSONObject apiReplyData = jsonObject.getJSONObject("data");
        mqttMessage.setData(apiReplyData == null ? null : apiReplyData.toJavaObject(ApiReplyData.class));
        break;
      case "api":
        JSONObject apiActionData = jsonObject.getJSONObject("data");
        mqttMessage.setData(apiActionData == null ? null : apiActionData.toJavaObject(ApiActionData.class));
        break;
      default:
        break;
    }
    return mqttMessage;
  }
}
