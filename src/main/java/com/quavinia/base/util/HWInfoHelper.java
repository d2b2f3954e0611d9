package com.quavinia.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Device and app facts sent with the requests: versions and channel (set at start by AppLike),
 * model, chip, MAC and IP addresses, device ids.
 */
public class HWInfoHelper {

    private static volatile HWInfoHelper instance;

    private String version = "";
    private String appKey = "";
    private String channel = "";
    private String serial = "";
    private String partner = "";
    private String deviceId;
    private String productUuid;
    private String serviceId;

    private HWInfoHelper() {
    }

    public static HWInfoHelper getInstance() {
        if (instance == null) {
            synchronized (HWInfoHelper.class) {
                if (instance == null) {
                    instance = new HWInfoHelper();
                }
            }
        }
        return instance;
    }

    /** App version name. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Version sent to the strategy and server-config requests: the version name. */
    public String getAppVersion() {
        return version;
    }

    /** Version shown on the pages. */
    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** Patch version ("patchversion"). */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** Distribution channel ("channel", "canal"). */
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCanal() {
        return serial;
    }

    /** Player kind in use (debug view). */
    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    /** The ukey from the backend; null until one is held. */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The ukey when one is held, otherwise an 8-digit service code made once and kept.
     */
    public synchronized String getOrCreateId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        if (TextUtils.isEmpty(serviceId)) {
            Object stored = DataStore.getPref("service_id", "");
            serviceId = stored instanceof String ? (String) stored : "";
            if (TextUtils.isEmpty(serviceId)) {
                serviceId = RandomStrings.randomDigits(8);
                DataStore.putPref("service_id", serviceId);
            }
        }
        return serviceId;
    }

    public int getVersionCode() {
        try {
            Context context = BaseApplication.getContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** Device model as the strategy requests name it ("mode"). */
    public String getMode() {
        return getModel();
    }

    /** Chip name. */
    public String getVendorVersion() {
        return Build.HARDWARE == null ? "" : Build.HARDWARE;
    }

    /** CPU serial from /proc/cpuinfo; "" when the kernel shows none. */
    public String getChipId() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    int i = line.indexOf(':');
                    return i < 0 ? "" : line.substring(i + 1).trim();
                }
            }
        } catch (Exception e) {
            // no cpuinfo
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    /** Whether the build names its chip. */
    public boolean hasBuildChip() {
        String hw = Build.HARDWARE;
        return !TextUtils.isEmpty(hw) && !"unknown".equalsIgnoreCase(hw);
    }

    /** Amlogic S805 boxes (weak, restarted by killing the process). */
    public boolean isBox805() {
        String hw = (Build.HARDWARE + " " + Build.BOARD + " " + Build.MODEL).toLowerCase();
        return hw.contains("805");
    }

    /** Boxes that play TVBus channels through its HLS output only. */
    public boolean isSpecialBox() {
        return isBox805();
    }

    /** Whether the player downloads the stream itself instead of the app's downloader. */
    public boolean usePlayerDownload() {
        return isBox805();
    }

    /** Android id of the device. */
    public String getUuid() {
        try {
            String id = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Md5Util.md5(getDeviceMac());
    }

    /** A random UUID made on first use and kept. */
    public synchronized String getProductUuid() {
        if (TextUtils.isEmpty(productUuid)) {
            Object stored = DataStore.getPref("duuid", "");
            productUuid = stored instanceof String ? (String) stored : "";
            if (TextUtils.isEmpty(productUuid)) {
                productUuid = UUID.randomUUID().toString();
                DataStore.putPref("duuid", productUuid);
            }
        }
        return productUuid;
    }

    public String getDuuid() {
        return getProductUuid();
    }

    /** Wired MAC address. */
    public String getDeviceMac() {
        return getMac("eth0");
    }

    public String getWifiMac() {
        return getMac("wlan0");
    }

    private String getMac(String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/net/" + name + "/address"));
            String mac = reader.readLine();
            if (!TextUtils.isEmpty(mac)) {
                return mac.trim();
            }
        } catch (Exception e) {
            // fall back to the interface
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            byte[] bytes = nif == null ? null : nif.getHardwareAddress();
            if (bytes != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** First IPv4 address of the device that is not a loopback; "" when offline. */
    public String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
