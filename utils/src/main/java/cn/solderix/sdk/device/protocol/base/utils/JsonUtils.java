package cn.solderix.sdk.device.protocol.base.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    /**
     * Never throws, so it is safe inside catch blocks: what can't be serialised gives its toString.
     */
    public static String toJson(Object object) {
        try {
            return JSON.toJSONString(object);
        } catch (Exception e) {
            return String.valueOf(object);
        }
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

}
