package cn.solderix.sdk.device.protocol.di.api;

public interface IACService {

    /**
     * Returns an access token string obtained from the AC at acUrl.
     */
    String getAccessToken(String acUrl);

}
