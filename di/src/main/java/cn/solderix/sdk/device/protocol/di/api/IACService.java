package cn.solderix.sdk.device.protocol.di.api;

public interface IACService {

    /**
     * Returns an access token string obtained for the given code.
     */
    String getAccessToken(String code);

}
