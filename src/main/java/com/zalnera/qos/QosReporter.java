/*
 * Turns one ReportParams into a signed HTTP GET. The fields are joined into a fixed-order query
 * string, Base64-encoded from UTF-8, signed through Endpoint.sign and put in the data and md5
 * parameters of a URL built from Endpoint.host and Endpoint.path. The request runs synchronously
 * on the caller's thread with 30-second connect and read timeouts. Encoding and network exceptions
 * are only logged and the response is ignored, so the caller learns nothing of the outcome.
 */
package com.zalnera.qos;

import android.text.TextUtils;

import com.zalnera.qos.utils.Base64;
import com.zalnera.qos.utils.Logger;
import com.zalnera.qos.utils.RequestBuilder;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class QosReporter
{
    public void send(ReportParams params)
    {
        StringBuilder sb = new StringBuilder();
        // If building or encoding fails, data stays "" and the request is still sent with an empty
        // data value.
        String data = "";

        try
        {
            // Keys go out in this order with st last; only D, F, ci and apkname are URL-encoded,
            // other values are appended as they are, and a null field becomes the text null.
            sb.append("plt=").append(params.platform);
            sb.append("&A=").append(params.streamType);
            sb.append("&B=").append(params.streamId);
            sb.append("&vvid=").append(params.viewId);
            sb.append("&C=").append(params.sourceCode);
            // An empty or null name becomes an empty value instead of being encoded.
            sb.append("&D=").append(!TextUtils.isEmpty(params.channelName) ? URLEncoder.encode(params.channelName, "UTF-8") : "");
            sb.append("&E=").append(params.mediaType);
            sb.append("&F=").append(!TextUtils.isEmpty(params.mediaName) ? URLEncoder.encode(params.mediaName, "UTF-8") : "");
            sb.append("&G=").append(params.playerPage);
            sb.append("&p=").append(params.playerKey);
            sb.append("&ver=").append(params.version);
            sb.append("&Y5=").append(params.y5Flag);
            sb.append("&tunnel=").append(params.tunnel);
            sb.append("&sc=").append(params.seekCountParam);
            sb.append("&sds=").append(params.sdsFlag);
            sb.append("&nt=").append(params.networkType);
            sb.append("&ci=").append(!TextUtils.isEmpty(params.clientIp) ? URLEncoder.encode(params.clientIp, "UTF-8") : "");
            sb.append("&lt=").append(params.loadTime);
            sb.append("&ilt=").append(params.initLoadTime);
            sb.append("&dc=").append(params.dragCount);
            sb.append("&dst=").append(params.dragDuration);

            sb.append("&tec=").append(params.techType);
            sb.append("&ft=").append(params.frameTime);
            sb.append("&bwt=").append(params.bandwidthTime);
            sb.append("&romver=").append(params.romVersion);
            sb.append("&romchannel=").append(params.romChannel);
            sb.append("&swtype=").append(params.switchType);
            sb.append("&controlmode=").append(params.controlMode);
            sb.append("&serial=").append(params.serial);
            sb.append("&devicetype=").append(params.deviceType);
            sb.append("&apkname=").append(!TextUtils.isEmpty(params.apkName) ? URLEncoder.encode(params.apkName, "UTF-8") : "");
            sb.append("&usertype=").append(params.userType);
            sb.append("&appid=").append(params.appId);
            sb.append("&traceid=").append(params.traceId);
            sb.append("&sectionid=").append(params.sectionId);

            sb.append("&st=").append(params.stParam);

            String query = sb.toString();

            // Logs the plain query, channel and IP values included, before it is encoded.
            Logger.log("---online params:" + query);

            // The whole query is Base64-encoded from its UTF-8 bytes, so the URL carries a single
            // data parameter.
            data = new String(Base64.encode(query.getBytes("UTF-8")), "UTF-8");
        }
        catch (Exception e)
        {
            Logger.log("Exception:" + e.toString());
        }

        // The signature covers the encoded data with a fixed suffix appended, so it must be
        // computed on exactly the data placed in the URL.
        String md5 = Endpoint.sign(data + "YOUR_SIGN_SALT");

        // data is URL-encoded here because Base64 output can hold +, / and =; the md5 was computed
        // on the unencoded form.
        String url = String.format("http://%s/%s.html?data=%s&md5=%s", Endpoint.host, Endpoint.path, URLEncoder.encode(data), md5);

        BasicHttpParams httpParams = new BasicHttpParams();
        // Connect and read timeouts are both 30 s, so an unresponsive server can hold the calling
        // thread for up to that long in each phase.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = RequestBuilder.build(url, null);

        Logger.log("url:" + url);

        try
        {
            // The response is neither read nor checked; only a thrown exception is logged.
            httpClient.execute(httpGet);
        }
        catch (Exception e)
        {
            Logger.log("Exception:" + e.toString());
        }
    }

    /**
     * Plain holder of report values; send puts each field under a short query key, e.g. playerPage
     * as G, playerKey as p, seekCountParam as sc, sdsFlag as sds and stParam as st.
     */
    public static class ReportParams
    {
        public String platform;
        public String streamType;
        public String streamId;
        public String viewId;
        public String sourceCode;
        public String channelName;
        public String mediaType;
        public String mediaName;
        public String defaultSlot = "";
        public String playerPage;
        public String playerKey = "";
        public String version = "";
        public String y5Flag = "";
        public String tunnel = "";
        public String stParam = "";
        /**
         * Fields without an initializer hold whatever the constructor received, including null,
         * which send writes as the text null.
         */
        public String seekCountParam;
        public String sdsFlag;
        public String networkType;
        public String clientIp;
        public String loadTime;
        public String initLoadTime;
        public String dragCount;
        public String dragDuration;

        public String techType = "";
        public String frameTime = "";
        public String bandwidthTime = "";
        public String romVersion = "";
        public String romChannel = "";
        public String unusedParam = "";
        public String switchType = "";
        public String controlMode = "";
        public String serial = "";
        public String deviceType = "";
        public String apkName = "";
        public String userType = "";
        public String appId = "";
        public String traceId = "";
        public String sectionId = "";

        /**
         * Assigns each argument to its field in the same order; the order matters because
         * OnlineTask passes plain locals by position, and the bandwidtTime argument lands in
         * bandwidthTime.
         */
        public ReportParams(String platform, String streamType, String streamId, String viewId, String sourceCode, String channelName, String mediaType, String mediaName, String playerPage, String playerKey, String version, String y5Flag, String tunnel, String stParam, String seekCountParam, String sdsFlag, String networkType, String clientIp, String loadTime, String initLoadTime, String dragCount, String dragDuration, String techType, String frameTime, String bandwidtTime, String romVersion, String romChannel, String switchType, String controlMode, String serial, String deviceType, String apkName, String userType, String appId, String traceId, String sectionId)
        {
            this.platform = platform;
            this.streamType = streamType;
            this.streamId = streamId;
            this.viewId = viewId;
            this.sourceCode = sourceCode;
            this.channelName = channelName;
            this.mediaType = mediaType;
            this.mediaName = mediaName;
            this.playerPage = playerPage;
            this.playerKey = playerKey;
            this.version = version;
            this.y5Flag = y5Flag;
            this.tunnel = tunnel;
            this.stParam = stParam;
            this.seekCountParam = seekCountParam;
            this.sdsFlag = sdsFlag;
            this.networkType = networkType;
            this.clientIp = clientIp;
            this.loadTime = loadTime;
            this.initLoadTime = initLoadTime;
            this.dragCount = dragCount;
            this.dragDuration = dragDuration;

            this.techType = techType;
            this.frameTime = frameTime;
            this.bandwidthTime = bandwidtTime;
            this.romVersion = romVersion;
            this.romChannel = romChannel;
            this.switchType = switchType;
            this.controlMode = controlMode;
            this.serial = serial;
            this.deviceType = deviceType;
            this.apkName = apkName;
            this.userType = userType;
            this.appId = appId;
            this.traceId = traceId;
            this.sectionId = sectionId;
        }
    }
}
