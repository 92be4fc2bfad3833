package cn.solderix.sdk.device.protocol.di.example;

import cn.solderix.sdk.device.protocol.di.api.IACService;
import cn.solderix.sdk.device.protocol.di.client.DIClient;
import cn.solderix.sdk.device.protocol.di.model.GatewayStatus;

import java.util.Collections;

/**
 * Uses DIClient as a caller would, against the gateway stand-in (stubs/) started on 127.0.0.1 at the port given as the
 * first argument (8090 if none). The gateway, rope, key and secret are those of stubs/gateway.json.
 */
public class DIClientExample {

    public static void main(String[] args) {
        String url = "http://127.0.0.1:" + (args.length > 0 ? args[0] : "8090");
        String gateway = "A00000000001";
        String rope = "D00000000001";

        // LOCAL: straight to the gateway
        DIClient local = new DIClient(url);
        System.out.println("connect rope " + rope + ": " + local.connectMioRope(gateway, rope));
        System.out.println("rope firmware version: " + local.getMioRopeFirmwareVersion(gateway, rope));
        System.out.println("start rope: " + local.startRope(gateway, Collections.singletonList(rope)));

        // AC: through the access controller, with a token from login
        IACService tokens = new IACService() {
            private String token;

            @Override
            public String getAccessToken(String acUrl) {
                if (token == null) {
                    token = new DIClient(acUrl, this).login("sdk-demo", "sdk-demo-secret").getAccess_token();
                }
                return token;
            }
        };
        DIClient ac = new DIClient(url, tokens);
        for (GatewayStatus status : ac.getOnlineGateway()) {
            System.out.println("online gateway " + status.getMac() + ": model " + status.getModel() + ", version " + status.getVersion());
        }
        // startRope's worker threads are not daemons, so end the program here
        System.exit(0);
    }
}
