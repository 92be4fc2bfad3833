/*
 * Wraps a Bluetooth gateway's HTTP API so callers can connect, pair, find characteristic handles,
 * read and write GATT values, open scans and update jump-rope firmware. The constructor fixes one
 * of two modes. LOCAL builds URLs on the gateway's own base address. AC builds them on a
 * controller address, adds the target gateway's MAC as a query parameter and fetches an access
 * token from IACService for each request. Most public operations build a URL, send it through
 * HttpClientUtils, log the reply and reduce it through isSuccess, getHandle or readValue. Most
 * failures are logged and returned as false or null rather than thrown.
 */
package cn.solderix.sdk.device.protocol.di.client;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.base.utils.HttpClientUtils;
import cn.solderix.sdk.device.protocol.base.utils.MacUtils;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd;
import cn.solderix.sdk.device.protocol.cmd.MioPODCmd;
import cn.solderix.sdk.device.protocol.cmd.RopeCmd;
import cn.solderix.sdk.device.protocol.di.api.IACService;
import cn.solderix.sdk.device.protocol.di.model.ACAccessToken;
import cn.solderix.sdk.device.protocol.di.model.DeviceConnectionState;
import cn.solderix.sdk.device.protocol.di.model.GatewayStatus;
import cn.solderix.sdk.device.protocol.di.model.OpenScanParams;
import cn.solderix.sdk.device.protocol.di.model.PairParams;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DIClient {
    /**
     * These are written to a characteristic's configuration descriptor. Under the Bluetooth
     * standard, 0100 is the little-endian value 1, which enables notifications. 0200 is value 2,
     * which enables indications, and 0000 turns both off.
     */
    public static final String OPEN_NOTIFY_VALUE = "0100";
    public static final String OPEN_INDICATION_VALUE = "0200";
    public static final String CLOSE_NOTIFY_VALUE = "0000";
    private String acUrl;
    private String gatewayUrl;
    /**
     * Each request method switches on this field to pick its URL form or return early. Changing it
     * with setType after construction changes which of acUrl, gatewayUrl and acService must be
     * set.
     */
    private DIClientType type;
    private IACService acService;

    public enum DIClientType {
        AC, LOCAL
    }

    /**
     * LOCAL mode needs only the gateway base URL, so acUrl and acService stay null. Methods that
     * build AC URLs unconditionally, such as openScan and closeScan, need the AC constructor
     * instead.
     */
    public DIClient(String gatewayUrl) {
        if (StringUtils.isEmpty(gatewayUrl)) {
            throw new IllegalArgumentException("gatewayUrl is required.");
        }
        this.type = DIClientType.LOCAL;
        this.gatewayUrl = gatewayUrl;
    }

    /**
     * AC mode requires both the controller base URL and a token source, because every AC request
     * calls getAccessToken.
     */
    public DIClient(String acUrl, IACService acService) {
        if (StringUtils.isEmpty(acUrl)) {
            throw new IllegalArgumentException("acUrl is required.");
        }
        if (acService == null) {
            throw new IllegalArgumentException("acService is required.");
        }
        this.type = DIClientType.AC;
        this.acUrl = acUrl;
        this.acService = acService;

    }

    /**
     * Each fluent setter also records the mode it implies, so the last of acUrl, gatewayUrl or
     * acService called decides the mode. For example, gatewayUrl(g) followed by acService(s)
     * yields AC, and then acUrl must also be set or the AC constructor throws. The
     * Lombok-generated setX methods assign only their own field and leave type unchanged.
     */
    @Setter
    @Getter
    public static class DIClientBuilder {
        private String acUrl;
        private String gatewayUrl;

        private DIClientType type;

        private IACService acService;

        public DIClientBuilder acUrl(String acUrl) {
            this.acUrl = acUrl;
            this.type = DIClientType.AC;
            return this;
        }

        public DIClientBuilder gatewayUrl(String gatewayUrl) {
            this.gatewayUrl = gatewayUrl;
            this.type = DIClientType.LOCAL;
            return this;
        }

        public DIClientBuilder acService(IACService acService) {
            this.acService = acService;
            this.type = DIClientType.AC;
            return this;
        }

        /**
         * Fails early when neither a URL nor a service was given. Otherwise the chosen constructor
         * applies its own non-empty checks.
         */
        public DIClient build() {
            if (type == null) {
                throw new IllegalArgumentException("acUrl or gatewayUrl is required.");
            }
            if (type == DIClientType.AC) {
                return new DIClient(acUrl, acService);
            } else if (type == DIClientType.LOCAL) {
                return new DIClient(gatewayUrl);
            }
            return null;
        }
    }

    /**
     * This pool is static and shared by every DIClient instance. At most four startRope writes run
     * at once across all clients, and the rest wait in its queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);

    private static final Map<String, ExecutorService> gatewaySingleThread = new ConcurrentHashMap<>();

    /**
     * Returns one single-thread executor per gateway MAC and replaces an executor that has been
     * shut down. compute runs atomically per key in the ConcurrentHashMap, so concurrent callers
     * for the same MAC receive the same executor. Tasks submitted to it run one at a time, in
     * submission order.
     */
    public static ExecutorService getThread(String gatewayMac) {
        return gatewaySingleThread.compute(gatewayMac, (key, executorService) ->
                executorService == null || executorService.isShutdown() ? Executors.newSingleThreadExecutor() : executorService);
    }

    public String getAcUrl() {
        return acUrl;
    }

    public void setAcUrl(String acUrl) {
        this.acUrl = acUrl;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public void setGatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    public DIClientType getType() {
        return type;
    }

    public void setType(DIClientType type) {
        this.type = type;
    }

    public IACService getAcService() {
        return acService;
    }

    public void setAcService(IACService acService) {
        this.acService = acService;
    }

    /**
     * The token is requested on every AC call rather than cached here, so each URL carries
     * whatever token acService returns at that moment.
     */
    protected String getAccessToken() {
        return acService.getAccessToken(acUrl);
    }

    public static DIClientBuilder builder() {
        return new DIClientBuilder();
    }

    /**
     * LOCAL mode returns null without sending a request. AC mode posts a client-credentials grant
     * to the token endpoint with HTTP Basic authentication, where the header is Base64 of
     * key:secret, and maps the JSON reply onto ACAccessToken. Unlike most methods here, exceptions
     * from the post or the parse propagate to the caller.
     */
    public ACAccessToken login(String key, String secret) {
        String url = "";
        switch (type) {
            case LOCAL:
                return null;
            case AC:
                url = MessageFormat.format("{0}/api/oauth2/token", this.acUrl);
                break;
            default:
                break;
        }
        JSONObject json = new JSONObject();
        json.put("grant_type", "client_credentials");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.encodeBase64String((key + ":" + secret).getBytes()));
        String response = HttpClientUtils.post(url, json.toJSONString(), headers);
        return JSONObject.parseObject(response, ACAccessToken.class);
    }

    /**
     * Acts only in AC mode, and its outcome is only logged. A failed post puts the exception
     * message into response, so the finally block logs that message in place of a body.
     */
    public void rebootGateway(String gatewayMac) {
        String url = "";
        switch (type) {
            case LOCAL:
                return;
            case AC:
                url = MessageFormat.format("{0}/api/cassia/reboot?mac={1}&access_token={2}", this.acUrl, MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.post(url, null);
        } catch (Exception e) {
            response = e.getMessage();
            return;
        } finally {
            log.debug("gatewayMac={},response={}", gatewayMac, response);
        }
    }


    /**
     * AC获取指定网关的信息
     *
     * @param gatewayMac
     * @return
     */
    public GatewayStatus getGatewayStatus(String gatewayMac) {
        // The gateway MAC passes through MacUtils.convertMac before it goes into the path. Parsing
        // happens inside the try block, so a request error and an unparsable body both give null.
        // The finally block logs either the body or the exception message.
        String url = "";
        switch (type) {
            case LOCAL:
                return null;
            case AC:
                url = MessageFormat.format("{0}/api/cassia/hubs/{1}?access_token={2}", this.acUrl, MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.get(url);
            return GatewayStatus.parseFromJson(response);
        } catch (Exception e) {
            response = e.getMessage();
            return null;
        } finally {
            log.debug("gatewayMac={},response={}", gatewayMac, response);
        }
    }

    /**
     * AC获取在线网关
     *
     * @return
     */
    public List<GatewayStatus> getOnlineGateway() {
        // The body is parsed into a list of GatewayStatus. LOCAL mode returns null, and so does
        // any request or parse failure.
        String url = "";
        switch (type) {
            case LOCAL:
                return null;
            case AC:
                url = MessageFormat.format("{0}/api/cassia/hubs?access_token={1}", this.acUrl, getAccessToken());
                break;
            default:
                break;
        }

        String response = "";
        try {
            response = HttpClientUtils.get(url);
            return JSONObject.parseArray(response, GatewayStatus.class);
        } catch (Exception e) {
            response = e.getMessage();
            return null;
        } finally {
            log.debug("response={}", response);
        }
    }

    /**
     * 获取蓝牙设备连接列表
     *
     * @param gatewayMac
     * @return
     */
    public DeviceConnectionState getConnectedDeviceList(String gatewayMac) {
        // Both modes filter on connection_state=connected. The LOCAL form ignores gatewayMac
        // because the base URL already names the gateway. An empty body returns null instead of
        // being parsed, and the URL is logged through maskToken so the AC token stays out of logs.
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gap/nodes?connection_state=connected", this.getGatewayUrl());
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gap/nodes?connection_state=connected&mac={1}&access_token={2}", acUrl, MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.get(url);
            if (StringUtils.isEmpty(response)) {
                return null;
            }
            return DeviceConnectionState.parseFromJson(response);
        } catch (Exception e) {
            response = e.getMessage();
            return null;
        } finally {
            log.debug("url={},response={}", maskToken(url), response);
        }
    }


    /**
     * Sends the same start command to every rope in parallel on the shared pool, then waits on a
     * latch. Each task counts the latch down in finally, so a write that throws still releases the
     * wait; that mac is simply missing from the map. The map is synchronized because pool threads
     * insert concurrently, and its order follows completion, not the order of macs. An empty list
     * returns an empty map at once. An interrupt during the wait is logged and the partial map is
     * returned.
     */
    public Map<String, Boolean> startRope(String gatewayMac, List<String> macs) {
        final Map<String, Boolean> result = Collections.synchronizedMap(new LinkedHashMap<>(macs.size()));
        CountDownLatch latch = new CountDownLatch(macs.size());
        macs.forEach(mac -> {
            // 跳绳开始指令
            final String ropeStartCmd = RopeCmd.generateRopeStartCmd(0, 60, 0);
            threadPool.execute(() -> {
                try {
                    boolean success = writeToMioRope(gatewayMac, mac, ropeStartCmd);
                    result.put(mac, success);
                } finally {
                    latch.countDown();
                }
            });
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
        }
        return result;
    }

    /**
     * Uses the same fan-out and latch as the other overload, but writes every rope at the given
     * handle. This skips the per-device lookup of the rope write characteristic and saves one HTTP
     * request per mac.
     */
    public Map<String, Boolean> startRope(String gatewayMac, List<String> macs, int handle) {
        final Map<String, Boolean> result = Collections.synchronizedMap(new LinkedHashMap<>(macs.size()));
        CountDownLatch latch = new CountDownLatch(macs.size());
        macs.forEach(mac -> {
            // 跳绳开始指令
            final String ropeStartCmd = RopeCmd.generateRopeStartCmd(0, 60, 0);
            threadPool.execute(() -> {
                try {
                    // 发送跳绳开始指令
                    boolean success = writeHex(gatewayMac, mac, handle, ropeStartCmd);
                    result.put(mac, success);
                } finally {
                    latch.countDown();
                }
            });
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
        }
        return result;
    }


    /**
     * Reads the rope's current firmware version first. It returns true without opening the file
     * when that version equals firmwareVersion. A null current version, from a missing handle or
     * an empty read, differs from any non-null target, so the update goes ahead. An unreadable zip
     * returns false. Otherwise the zip info is parsed, and the private overload performs the
     * transfer, using start for the elapsed-time log.
     */
    public boolean ropeOta(String gatewayMac, String mac, String firmwareVersion, String filePath) {
        String currentFirmwareVersion = getMioRopeFirmwareVersion(gatewayMac, mac);
        log.info(mac + "：当前版本：" + currentFirmwareVersion);
        if (StringUtils.equals(firmwareVersion, currentFirmwareVersion)) {
            log.info(mac + "：已是当前版本：" + firmwareVersion + "，不需要升级");
            return true;
        }
        long start = System.currentTimeMillis();

        ZipFile otaFile = null;
        try {
            otaFile = new ZipFile(new File(filePath));
        } catch (Exception e) {
            return false;
        }
        RopeCmd.OtaFileInfo otaFileInfo = null;
        try {
            otaFileInfo = RopeCmd.getOtaFileInfo(otaFile);
            return ropeOta(gatewayMac, mac, start, otaFile, otaFileInfo);
        } finally {
            // The transfer reads the bin stream, and the new protocol reads the zip again, so both
            // are closed only once it is over.
            IOUtils.closeQuietly(otaFileInfo == null ? null : otaFileInfo.getBinFileInputStream(), otaFile);
        }
    }

    /**
     * Picks one of two firmware protocols by which characteristics the rope exposes. If the newer
     * control characteristic is found, it takes the split-command path. Otherwise it falls back to
     * the older pair of control and file-write characteristics. Both paths enable notifications on
     * the descriptor after the notify handle, send control commands and stream the bin file
     * through writeOtaFile. Both return false at the first failed step they check.
     */
    private boolean ropeOta(String gatewayMac, String mac, long start, ZipFile otaFile, RopeCmd.OtaFileInfo otaFileInfo) {

        Integer controlHandle = null;
        Integer packageHandle = null;
        Integer notifyHandle = null;

        boolean success = false;

        controlHandle = this.getHandle(gatewayMac, mac, RopeCmd.ROPE_CONTROL_WRITE_CHARACTERISTIC_UUID);
        if (controlHandle == null) {
            // 如果为空，说明是小版本
            controlHandle = this.getHandle(gatewayMac, mac, RopeCmd.ROPE_OLD_WRITE_NOTIFY_CHARACTERISTIC_UUID);
            packageHandle = this.getHandle(gatewayMac, mac, RopeCmd.ROPE_OLD_FILE_WRITE_CHARACTERISTIC_UUID);
            // In the older protocol the control characteristic also carries notifications, so the
            // descriptor enabled is the one at controlHandle + 1.
            notifyHandle = controlHandle;
            if (controlHandle == null || packageHandle == null) {
                // 说明固件异常
                return false;
            }

            success = this.openNotify(gatewayMac, mac, notifyHandle + 1);
            if (!success) {
                return false;
            }

            /**
             * 第一步 0x01 数据打包
             */
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x01Cmd());
            if (!success) {
                return false;
            }
            sleep(50);
            // 发送文件大小
            success = this.writeHex(gatewayMac, mac, packageHandle, RopeCmd.OldOta.generateOtaFileSizeCmd(otaFileInfo.getFileSize()), true);
            if (!success) {
                return false;
            }

            sleep(50);

            // 开始传输
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x02Cmd(0));
            if (!success) {
                return false;
            }

            sleep(50);

            // 发送头文件信息
            success = this.writeHex(gatewayMac, mac,
                    packageHandle,
                    RopeCmd.OldOta.generateOtaHeaderInfoCmd(otaFileInfo.getProjectNumber(), otaFileInfo.getApplicationVersion().intValue(), otaFileInfo.getFirmwareCrc16()), false);
            // The header write above expects a response, so an empty reply fails here, unlike for
            // the size write and the file chunks.
            if (!success) {
                return false;
            }

            sleep(50);

            // 停止传输
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x02Cmd(1));
            if (!success) {
                return false;
            }

            sleep(50);


            /**
             * 第二步 开始传输数据
             */
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x03Cmd());
            if (!success) {
                return false;
            }

            sleep(50);

            success = this.writeOtaFile(gatewayMac, mac, packageHandle, otaFileInfo);
            if (!success) {
                return false;
            }

            sleep(50);

            // 停止传输
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x04Cmd());
            if (!success) {
                return false;
            }

            sleep(50);

            // 校验完整性
            success = this.writeHex(gatewayMac, mac, controlHandle, RopeCmd.OldOta.generate0x05Cmd());
            if (!success) {
                return false;
            }

            sleep(50);

            // The elapsed time is measured from before the public ropeOta opened the zip, so it
            // includes zip parsing and handle lookups.
            log.info(mac + ":" + "升级完成，耗时：" + (System.currentTimeMillis() - start) + "ms");

            return true;
        } else {
            // 1. 打开notify
            notifyHandle = this.getHandle(gatewayMac, mac, RopeCmd.ROPE_CONTROL_NOTIFY_CHARACTERISTIC_UUID);
            if (controlHandle == null || notifyHandle == null) {
                return false;
            }

            // 开启notify
            this.openNotify(gatewayMac, mac, notifyHandle + 1);
            // generateOtaInfoCmd receives the open ZipFile and returns a hex string. writeSplitCmd
            // converts that string to bytes and sends the pieces in order on the control handle.
            String cmd = RopeCmd.generateOtaInfoCmd(otaFile, 0, 0);
            success = this.writeSplitCmd(gatewayMac, mac, controlHandle, cmd);
            if (!success) {
                return false;
            }

            // 2. 发送固件
            Integer fileHandle = this.getHandle(gatewayMac, mac, RopeCmd.ROPE_FILE_WRITE_CHARACTERISTIC_UUID);
            if (fileHandle == null || !this.writeOtaFile(gatewayMac, mac, fileHandle, otaFileInfo)) {
                return false;
            }

            // 3. 发送完成
            success = this.writeSplitCmd(gatewayMac, mac, controlHandle, RopeCmd.generateFileSendFinishCmd(0));
            if (!success) {
                return false;
            }
        }

        return true;
    }

    /**
     * The command is split by splitCmd and written piece by piece to the handle in order. The
     * first failed write returns false.
     */
    private boolean writeSplitCmd(String gatewayMac, String mac, int handle, String cmd) {
        for (String hex : RopeCmd.splitCmd(HexUtils.toByteArray(cmd))) {
            if (!this.writeHex(gatewayMac, mac, handle, hex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the firmware in otaFileInfo's bin stream to the handle in 20-byte no-response writes.
     * Returns false when a chunk fails all its attempts or the stream can't be read.
     */
    private boolean writeOtaFile(String gatewayMac, String mac, int handle, RopeCmd.OtaFileInfo otaFileInfo) {
        boolean success;
        int sent = 0;
        try {
            int available = 0;
            // available() serves as the end-of-data test: the loop stops once it reports 0. Chunks
            // are at most 20 bytes, so a 45-byte file goes out as 20, 20 and 5.
            while ((available = otaFileInfo.getBinFileInputStream().available()) > 0) {
                byte[] buf = new byte[Math.min(20, available)];
                // A zip entry stream may return fewer bytes than asked, so the chunk is read fully.
                IOUtils.readFully(otaFileInfo.getBinFileInputStream(), buf);
                // Each chunk gets up to three attempts, the first write plus two retries, with a 5
                // s sleep before each retry. One chunk can therefore stall for about 10 s before
                // the update is abandoned.
                int retry = 2;
                while (!(success = this.writeHex(gatewayMac, mac, handle, HexUtils.toHex(buf), true)) && retry > 0) {
                    retry--;
                    sleep(5000);
                }
                if (!success) {
                    log.warn(mac + ":" + "升级失败");
                    return false;
                }
                sent += buf.length;
                log.debug(mac + ":" + "进度：" + sent + "/" + otaFileInfo.getFileSize());
                // With full 20-byte chunks, sent reaches a multiple of 1000 every 50 chunks.
                // Info is therefore logged about once per 1000 bytes, while debug logs every
                // chunk.
                if (sent % 1000 == 0) {
                    log.info(mac + ":" + "进度：" + sent + "/" + otaFileInfo.getFileSize());
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }


    /**
     * The UUID overloads cost one extra characteristic lookup per call and return false without
     * writing when no handle is found. Both four-argument forms expect a response.
     */
    public boolean writeHex(String gatewayMac, String mac, String characteristicUuid, String hex) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);
        return handle == null ? false : writeHex(gatewayMac, mac, handle, hex, false);
    }

    public boolean writeHex(String gatewayMac, String mac, int handle, String hex) {
        return writeHex(gatewayMac, mac, handle, hex, false);
    }

    /**
     * 写HEX
     *
     * @param gatewayMac
     * @param mac
     * @param characteristicUuid
     * @param hex
     * @return
     */
    public boolean writeHex(String gatewayMac, String mac, String characteristicUuid, String hex, boolean noResponse) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);
        return handle == null ? false : writeHex(gatewayMac, mac, handle, hex, noResponse);
    }

    /**
     * In both modes the hex payload goes in the URL path and the write is sent as a GET. The
     * finally block logs every attempt along with the reply or the exception message.
     */
    public boolean writeHex(String gatewayMac, String mac, int handle, String hex, boolean noResponse) {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gatt/nodes/{1}/handle/{2}/value/{3}?noresponse={4}", this.gatewayUrl, MacUtils.convertMac(mac), String.valueOf(handle), hex, noResponse ? 1 : 0);
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gatt/nodes/{1}/handle/{2}/value/{3}?mac={4}&access_token={5}&noresponse={6}", acUrl, MacUtils.convertMac(mac), String.valueOf(handle), hex, MacUtils.convertMac(gatewayMac), getAccessToken(), noResponse ? 1 : 0);
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.get(url);
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},mac={},hex={},handle={},response={}", gatewayMac, mac, hex, handle, response);
        }
        // For example, a no-response write answered with an empty string returns true. The same
        // empty reply to a normal write returns false, because isSuccess rejects empty strings.
        return noResponse ? ("".equals(response) || isSuccess(response)) : isSuccess(response);
    }

    /**
     * Builds only the read URL for the current mode. readValue(String) does the request and
     * returns the value field, a bare JSON value or null.
     */
    public String readValue(String gatewayMac, String mac, int handle) {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gatt/nodes/{1}/handle/{2}/value", this.gatewayUrl, MacUtils.convertMac(mac), String.valueOf(handle));
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gatt/nodes/{1}/handle/{2}/value?mac={3}&access_token={4}", acUrl, MacUtils.convertMac(mac), String.valueOf(handle), MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }

        return readValue(url);
    }

    /**
     * Returns null both when the characteristic is not found and when the read yields nothing.
     */
    public String readValue(String gatewayMac, String mac, String characteristicUuid) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);

        return handle == null ? null : readValue(gatewayMac, mac, handle);
    }

    /**
     * 获取跳绳固件版本号
     *
     * @param gatewayMac
     * @param mac
     * @return
     */
    public String getMioRopeFirmwareVersion(String gatewayMac, String mac) {
        // The characteristic value is read as a hex string and decoded to text by
        // HexUtils.decodeHexStr. A missing handle or an empty read gives null, which ropeOta then
        // treats as a version that does not match.
        Integer firmwareHandle = getHandle(gatewayMac, mac, RopeCmd.ROPE_FIRMWARE_CHARACTERISTIC_UUID);
        if (firmwareHandle == null) {
            return null;
        }
        String firmwareVersion = readValue(gatewayMac, mac, firmwareHandle);
        return StringUtils.isEmpty(firmwareVersion) ? null : HexUtils.decodeHexStr(firmwareVersion);
    }

    /**
     * 发送handle 49 指令
     *
     * @param gatewayMac
     * @param miopodMac
     * @param hex
     * @return
     */
    public boolean getWriteToMioPod(String gatewayMac, String miopodMac, String hex) {
        // The MioPOD and MioBand writers use fixed handle constants from their command classes.
        // They skip the characteristic lookup that writeToMioRope makes and expect a response.
        return this.writeHex(gatewayMac, miopodMac, MioPODCmd.GET_WRITE_HANDLE, hex);
    }

    /**
     * 发送handle 59 指令
     *
     * @param gatewayMac
     * @param miopodMac
     * @param hex
     * @return
     */
    public boolean pushWriteToMioPod(String gatewayMac, String miopodMac, String hex) {
        return this.writeHex(gatewayMac, miopodMac, MioPODCmd.PUSH_WRITE_HANDLE, hex);
    }

    /**
     * 发送handle 54 指令
     *
     * @param gatewayMac
     * @param miopodMac
     * @param hex
     * @return
     */
    public boolean postWriteToMioPod(String gatewayMac, String miopodMac, String hex) {
        return this.writeHex(gatewayMac, miopodMac, MioPODCmd.POST_WRITE_HANDLE, hex);
    }

    /**
     * 发送handle 127 指令
     *
     * @param gatewayMac
     * @param miobandMac
     * @param hex
     * @return
     */
    public boolean writeToMioBand(String gatewayMac, String miobandMac, String hex) {
        return this.writeHex(gatewayMac, miobandMac, MioBandCmd.WRITE_HANDLE, hex);
    }

    /**
     * 写跳绳
     * 特征值 0xFFD1
     *
     * @param gatewayMac
     * @param mac
     * @param hex
     * @return
     */
    public boolean writeToMioRope(String gatewayMac, String mac, String hex) {
        // The rope's write handle is looked up on every call, which costs one extra request per
        // command. The handle overload of startRope avoids that cost.
        Integer handle = getHandle(gatewayMac, mac, RopeCmd.ROPE_WRITE_CHARACTERISTIC_UUID);
        if (handle == null) {
            log.warn("读取跳绳特征值失败：网关:{}，跳绳：{}", gatewayMac, mac);
            return false;
        }
        return this.writeHex(gatewayMac, mac, handle, hex);
    }

    /**
     * Splits one transport-layer message into link-layer frames sized by mtu and writes them in
     * order. The first failed frame returns false, and the frames after it are not sent.
     */
    public boolean writeToMioBand(String gatewayMac, String miobandMac, MioBandCmd.TransportLayerData transportLayerData, int mtu) {
        List<MioBandCmd.LinkLayerData> linkLayerDataList = transportLayerData.toLinkLayerData(mtu);
        for (MioBandCmd.LinkLayerData linkLayerData : linkLayerDataList) {
            boolean success = this.writeToMioBand(gatewayMac, miobandMac, linkLayerData.toHex());
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取特征值的handle，通过uuid
     *
     * @param gatewayMac
     * @param mac
     * @return
     */
    public Integer getHandle(String gatewayMac, String mac, String uuid) {
        // The characteristics query filters by uuid on the gateway side. The same uuid is also
        // passed on so the response parser can pick the matching entry when an array comes back.
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gatt/nodes/{1}/characteristics?uuid={2}", this.gatewayUrl, MacUtils.convertMac(mac), uuid);
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gatt/nodes/{1}/characteristics?mac={2}&access_token={3}&uuid={4}", acUrl, MacUtils.convertMac(mac), MacUtils.convertMac(gatewayMac), getAccessToken(), uuid);
                break;
            default:
                break;
        }
        return getHandle(url, uuid);
    }

    /**
     * These int forms write to exactly the handle given, so callers pass the descriptor handle, as
     * ropeOta does with notifyHandle + 1.
     */
    public boolean openNotify(String gatewayMac, String mac, int handle) {
        return writeHex(gatewayMac, mac, handle, OPEN_NOTIFY_VALUE);
    }

    public boolean openIndication(String gatewayMac, String mac, int handle) {
        return writeHex(gatewayMac, mac, handle, OPEN_INDICATION_VALUE);
    }

    public boolean closeNotify(String gatewayMac, String mac, int handle) {
        return writeHex(gatewayMac, mac, handle, CLOSE_NOTIFY_VALUE);
    }

    // The UUID forms write to the configuration descriptor, expected right after the value handle.
    public boolean openNotify(String gatewayMac, String mac, String characteristicUuid) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);
        return handle == null ? false : openNotify(gatewayMac, mac, handle + 1);
    }

    public boolean closeNotify(String gatewayMac, String mac, String characteristicUuid) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);
        return handle == null ? false : closeNotify(gatewayMac, mac, handle + 1);
    }

    public boolean openIndication(String gatewayMac, String mac, String characteristicUuid) {
        Integer handle = getHandle(gatewayMac, mac, characteristicUuid);
        return handle == null ? false : openIndication(gatewayMac, mac, handle + 1);
    }

    /**
     * Connects one device after another on the calling thread, not on the pool, so total time is
     * the sum of the connections. Results keep the order of macs, and a duplicate mac keeps its
     * first position but holds its last result.
     */
    public Map<String, Boolean> connectBleDevice(String gatewayMac, List<String> macs, Map<String, Object> options) {
        Map<String, Boolean> result = new LinkedHashMap<>(macs.size());
        macs.forEach(mac -> {
            boolean success = connectBleDevice(gatewayMac, mac, options);
            result.put(mac, success);
        });
        return result;
    }

    /**
     * 连接MIOPOD（random）
     *
     * @param gatewayMac
     * @param mac
     * @return
     */
    public boolean connectMioPOD(String gatewayMac, String mac) {
        // Each device kind maps to an address type. MioPOD and MioBand use random, and the rope
        // uses public, which matches the batch methods below.
        return this.connectRandomBleDevice(gatewayMac, mac);
    }

    /**
     * 连接MIOBAND（random）
     *
     * @param gatewayMac
     * @param mac
     * @return
     */
    public boolean connectMioBand(String gatewayMac, String mac) {
        return this.connectRandomBleDevice(gatewayMac, mac);
    }

    /**
     * 连接MIOROPE（public）
     *
     * @param gatewayMac
     * @param mac
     * @return
     */
    public boolean connectMioRope(String gatewayMac, String mac) {
        return this.connectPublicBleDevice(gatewayMac, mac);
    }

    public boolean connectPublicBleDevice(String gatewayMac, String mac) {
        Map<String, Object> options = new HashMap<>();
        options.put("type", "public");
        return connectBleDevice(gatewayMac, mac, options);
    }

    public boolean connectRandomBleDevice(String gatewayMac, String mac) {
        Map<String, Object> options = new HashMap<>();
        options.put("type", "random");
        return connectBleDevice(gatewayMac, mac, options);
    }

    /**
     * 连接蓝牙设备
     *
     * @param gatewayMac
     * @param mac
     * @param options
     * @return
     */
    public boolean connectBleDevice(String gatewayMac, String mac, Map<String, Object> options) {
        // Posts the options map as a JSON body, for example {"type":"public"} from
        // connectPublicBleDevice. Success is judged by isSuccess on the reply, or on the exception
        // message when the post throws.
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gap/nodes/{1}/connection", this.gatewayUrl, MacUtils.convertMac(mac));
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gap/nodes/{1}/connection?mac={2}&access_token={3}", acUrl, MacUtils.convertMac(mac), MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.post(url, JSONObject.toJSONString(options));
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},mac={},response={}", gatewayMac, mac, response);
        }
        return isSuccess(response);
    }

    /**
     * Uses the same connection path as connecting, but sends an HTTP DELETE with no body.
     */
    public boolean disconnectBleDevice(String gatewayMac, String mac) {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gap/nodes/{1}/connection", this.gatewayUrl, MacUtils.convertMac(mac));
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gap/nodes/{1}/connection?mac={2}&access_token={3}", acUrl, MacUtils.convertMac(mac), MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }

        String response = "";
        try {
            response = HttpClientUtils.delete(url);
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},mac={},response={}", gatewayMac, mac, response);
        }
        return isSuccess(response);
    }

    public boolean connectMioPODBatch(String gatewayMac, List<String> macs) {
        return connectBleDeviceBatch(gatewayMac, "random", macs);
    }

    public boolean connectMioBandBatch(String gatewayMac, List<String> macs) {
        return connectBleDeviceBatch(gatewayMac, "random", macs);
    }

    public boolean connectRopeBatch(String gatewayMac, List<String> macs) {
        return connectBleDeviceBatch(gatewayMac, "public", macs);
    }

    /**
     * Builds a single request for all devices. It holds a list of entries with type and addr, all
     * sharing macType, plus a timeout of 30000 ms. For two ropes the list holds two entries, each
     * with type public and its converted MAC. The boolean only reports whether the gateway
     * accepted the request, not the outcome for each device.
     */
    public boolean connectBleDeviceBatch(String gatewayMac, String macType, List<String> macs) {
        JSONObject json = new JSONObject();
        JSONArray msgJsonArray = new JSONArray();
        // The array is attached before it is filled. Entries added by the loop below still appear
        // because the object holds the same array instance.
        json.put("list", msgJsonArray);
        json.put("timeout", 30 * 1000);
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gap/batch-connect", this.gatewayUrl);
                break;
            case AC:
                url = MessageFormat.format("{0}/api/gap/batch-connect?access_token={1}&mac={2}", acUrl, getAccessToken(), MacUtils.convertMac(gatewayMac));
                break;
            default:
                break;
        }
        macs.forEach(mac -> {
            JSONObject msgJson = new JSONObject();
            msgJson.put("type", macType);
            msgJson.put("addr", MacUtils.convertMac(mac));
            msgJsonArray.add(msgJson);
        });

        String response = "";
        String params = "";
        try {
            params = json.toJSONString();
            response = HttpClientUtils.post(url, params);
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},params={},response={}", gatewayMac, params, response);
        }
        return isSuccess(response);
    }

    /**
     * Always uses the AC scan endpoint and token, whatever the type. The params object is
     * serialized as the request body.
     */
    public boolean openScan(OpenScanParams params) {
        String url = MessageFormat.format("{0}/api/aps/scan/open?access_token={1}", acUrl, getAccessToken());
        String response = "";
        try {
            response = HttpClientUtils.post(url, JSONObject.toJSONString(params));
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("response={}", response);
        }
        return isSuccess(response);
    }

    /**
     * The gateway MACs are sent as the aps array without passing through MacUtils.convertMac,
     * unlike the MACs in the other requests.
     */
    public boolean closeScan(List<String> gatewayMacList) {
        String url = MessageFormat.format("{0}/api/aps/scan/close?access_token={1}", acUrl, getAccessToken());
        String response = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aps", gatewayMacList);
            response = HttpClientUtils.post(url, jsonObject.toJSONString());
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMacList={},response={}", gatewayMacList, response);
        }
        return isSuccess(response);
    }

    /**
     * 解析notify变化的url
     *
     * @return
     */
    public String getNotifyUrl() {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/gatt/nodes?event=1", this.gatewayUrl);
                break;
            case AC:
                url = MessageFormat.format("{0}/api/aps/events?access_token={1}", acUrl, getAccessToken());
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * 获取连接状态变化通知的url
     *
     * @return
     */
    public String getConnectionStatusNotifyUrl() {
        // In AC mode, connection changes come on the same event URL as GATT notifications. LOCAL
        // mode has a separate connection-state endpoint.
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/management/nodes/connection-state", this.gatewayUrl);
                break;
            case AC:
                return getNotifyUrl();
            default:
                break;
        }
        return url;
    }


    /**
     * Turns an interrupt into an unchecked RuntimeException. That exception escapes the OTA
     * sequence that called sleep, including the IOException catch in writeOtaFile, instead of
     * becoming a false result.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts three reply shapes: the bare word success or ok in any case, or a JSON object whose
     * status field is success, ok or accepted. Everything else is false, including an empty
     * string, an array and an object without status. For example, {"status":"Accepted"} is true
     * and {"status":"failed"} is false.
     */
    protected boolean isSuccess(String response) {
        if (StringUtils.isEmpty(response)) {
            return false;
        }
        if ("success".equalsIgnoreCase(response) || "ok".equalsIgnoreCase(response)) {
            return true;
        }
        // The shape is checked first, so only a body reported as a JSON object is parsed.
        JSONValidator jsonValidator = JSONValidator.from(response);
        JSONValidator.Type type = jsonValidator.getType();
        if (type == JSONValidator.Type.Object) {
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (jsonObject.containsKey("status")) {
                String status = jsonObject.getString("status");
                return "success".equalsIgnoreCase(status) || "ok".equalsIgnoreCase(status) || "accepted".equalsIgnoreCase(status);
            }
        }
        return false;
    }

    /**
     * @param url  请求URL
     * @param uuid 特征的UUID
     * @return
     */
    protected Integer getHandle(String url, String uuid) {
        // Handles two reply shapes. For a single object, its handle is returned without checking
        // its uuid. For an array, the first entry whose uuid equals the argument exactly wins, and
        // String.equals makes that comparison case-sensitive. For example,
        // [{"uuid":"a","handle":14},{"uuid":"b","handle":17}] with uuid b returns 17. An empty
        // body, no match or any exception gives null.
        String response = "";
        try {
            response = HttpClientUtils.get(url);
            if (StringUtils.isEmpty(response)) {
                return null;
            }
            JSONValidator jsonValidator = JSONValidator.from(response);
            JSONValidator.Type type = jsonValidator.getType();
            if (type == JSONValidator.Type.Object) {
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (jsonObject.containsKey("handle")) {
                    return jsonObject.getInteger("handle");
                }
            } else if (type == JSONValidator.Type.Array) {
                JSONArray jsonArray = JSONArray.parseArray(response);
                for (Object obj : jsonArray) {
                    // An array element that is not a JSON object throws ClassCastException, which
                    // the catch below turns into null.
                    JSONObject jsonObj = (JSONObject) obj;
                    if (uuid.equals(jsonObj.getString("uuid"))) {
                        return jsonObj.getInteger("handle");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            response = e.getMessage();
            return null;
        } finally {
            log.debug("url:{},uuid:{},response:{}", maskToken(url), uuid, response);
        }
    }

    /**
     * HTTP 读取Handle值，并解析返回值
     *
     * @param url
     * @return
     */
    protected String readValue(String url) {
        // Unlike getHandle, a failed request leaves the exception message in response and parsing
        // continues on it. Text that is neither a JSON object nor a JSON value falls through to
        // null. An object yields its value field, and a bare JSON value is returned as the raw
        // body, unchanged.
        String response = "";
        try {
            response = HttpClientUtils.get(url);
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("URL:{},response:{}", maskToken(url), response);
        }
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        JSONValidator jsonValidator = JSONValidator.from(response);
        JSONValidator.Type type = jsonValidator.getType();
        if (type == JSONValidator.Type.Object) {
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (jsonObject.containsKey("value")) {
                return jsonObject.getString("value");
            }
        } else if (type == JSONValidator.Type.Value) {
            return response;
        }
        return null;
    }

    /**
     * 隐藏URL中的access_token，用于日志输出
     *
     * @param url
     * @return
     */
    private static String maskToken(String url) {
        // Replaces the token up to the next & or the end of the string, so a query of
        // mac=x&access_token=abc&uuid=y becomes mac=x&access_token=***&uuid=y. A null URL stays
        // null.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * Posts the PairParams, serialized by fastjson, as the body to the node's pair endpoint. The
     * reply is judged by isSuccess.
     */
    public boolean pairBleDevice(String gatewayMac, String mac, PairParams options) {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/management/nodes/{1}/pair", this.gatewayUrl, MacUtils.convertMac(mac));
                break;
            case AC:
                url = MessageFormat.format("{0}/api/management/nodes/{1}/pair?mac={2}&access_token={3}", acUrl, MacUtils.convertMac(mac), MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.post(url, JSONObject.toJSONString(options));
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},mac={},response={}", gatewayMac, mac, response);
        }
        return isSuccess(response);
    }

    /**
     * Unpairing sends a DELETE to the node's bond resource rather than a request to pair, and it
     * has no body.
     */
    public boolean unpairBleDevice(String gatewayMac, String mac) {
        String url = "";
        switch (type) {
            case LOCAL:
                url = MessageFormat.format("{0}/management/nodes/{1}/bond", this.gatewayUrl, MacUtils.convertMac(mac));
                break;
            case AC:
                url = MessageFormat.format("{0}/api/management/nodes/{1}/bond?mac={2}&access_token={3}", acUrl, MacUtils.convertMac(mac), MacUtils.convertMac(gatewayMac), getAccessToken());
                break;
            default:
                break;
        }
        String response = "";
        try {
            response = HttpClientUtils.delete(url);
        } catch (Exception e) {
            response = e.getMessage();
        } finally {
            log.debug("gatewayMac={},mac={},response={}", gatewayMac, mac, response);
        }
        return isSuccess(response);
    }
}
