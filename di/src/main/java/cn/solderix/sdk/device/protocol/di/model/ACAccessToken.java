/*
 * Holds an AC token response: the token type, the token string and its lifetime in seconds, under
 * snake_case field names.
 */
package cn.solderix.sdk.device.protocol.di.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ACAccessToken implements Serializable {

    private static final long serialVersionUID = 6681463954788320050L;

    /**
     * 令牌类型
     */
    private String token_type;
    /**
     * 令牌
     */
    private String access_token;
    /**
     * 有效秒数
     */
    private int expires_in;
}
