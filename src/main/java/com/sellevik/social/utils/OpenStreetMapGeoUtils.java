/*
 * Reverse-geocodes a latitude and longitude to a place name by sending a GET to the Nominatim
 * reverse endpoint on a new background thread, then reports the result to a GeoCallback. The
 * worker thread builds the query, reads the whole body, hands it to parseCityFromJson, and routes
 * the outcome through postSuccess or postFailed, which post it to the main looper. A 200 reply
 * with a name, a non-200 code, or a caught exception each ends in one of those two calls. Apart
 * from constants, no state is shared: each request gets its own thread and connection.
 */
package com.sellevik.social.utils;

import android.os.Handler;
import android.os.Looper;

import com.sellevik.social.net.OkHttpManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenStreetMapGeoUtils {
    private static final String BASE_URL = "https://nominatim.openstreetmap.org/reverse";
    // Header values must be ASCII: Android's HTTP stack rejects any other character.
    private static final String USER_AGENT = "com.sellevik.social/1.0";
    /**
     * Both timeouts are in milliseconds and bounded separately, so a slow server can take about
     * ten seconds before an IOException reaches postFailed.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    private static final int READ_TIMEOUT = 5 * 1000;

    // 回调接口（主线程执行）
    public interface GeoCallback {
        void onCitySuccess(String city);
        void onFailed(String errorMsg);
    }

    /**
     * 异步获取城市（经纬度→城市）
     * @param lat 纬度
     * @param lon 经度
     * @param callback 结果回调（主线程）
     */
    public static void requestOpenStreetMap(double lat, double lon, final GeoCallback callback) {
        // The method returns before any request is made; all network work happens on this thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                // 拼接请求URL（接收中文）
                String encodedLang = URLEncoder.encode("zh-CN", StandardCharsets.UTF_8.name());
                // lat and lon are appended in Double's default string form, so 39.9075 becomes
                // "39.9075". addressdetails=1 is what makes the reply carry the address object
                // that parseCityFromJson requires.
                String requestUrl = BASE_URL + "?format=json" +
                        "&lat=" + lat +
                        "&lon=" + lon +
                        "&zoom=10" + // 缩放级别：10=城市级
                        "&addressdetails=1" + // 返回详细地址（含城市字段）
                        "&accept-language=" + encodedLang; // 接收中文

                // 初始化HTTP连接
                URL url = new URL(OkHttpManager.serverUrl(requestUrl));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setRequestProperty("Accept", "application/json");

                // 处理响应
                int responseCode = conn.getResponseCode();
                // Only 200 is read; any other code, redirects included, is reported with its
                // number in the message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取返回数据
                    reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which does not affect JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    // 解析JSON获取城市（address字段下的city/town/village/municipality）
                    String city = parseCityFromJson(response.toString());
                    // parseCityFromJson returns an empty string when all four fields are missing,
                    // and this check turns that into the failure message.
                    if (city != null && !city.isEmpty()) {
                        postSuccess(callback, city);
                    } else {
                        postFailed(callback, "未解析到城市名称");
                    }
                } else {
                    postFailed(callback, "请求失败，错误码：" + responseCode);
                }

            } catch (IOException e) {
                postFailed(callback, "网络异常：" + e.getMessage());
            } catch (JSONException e) {
                postFailed(callback, "JSON解析失败：" + e.getMessage());
            } catch (Exception e) {
                // Any other exception type is still reported to the callback rather than ending
                // the thread silently.
                postFailed(callback, "获取城市失败：" + e.getMessage());
            } finally {
                // 释放资源
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This runs on every path, including failures before the reader was created.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * 从OpenStreetMap返回的JSON中提取城市名
     * 解析优先级：city > town（镇） > village（村） > municipality
     */
    private static String parseCityFromJson(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        // getJSONObject throws JSONException when the reply has no address object, which surfaces
        // as the JSON failure message.
        JSONObject address = jsonObject.getJSONObject("address");

        // 按优先级提取（不同地区城市字段可能不同）
        String city = address.optString("city", "");
        if (!city.isEmpty()) return city;

        String town = address.optString("town", "");
        if (!town.isEmpty()) return town;

        String village = address.optString("village", "");
        if (!village.isEmpty()) return village;

        String municipality = address.optString("municipality", "");
        return municipality;
    }

    // 成功回调（主线程）
    private static void postSuccess(final GeoCallback callback, final String city) {
        if (callback == null) return;
        // The Handler is bound to the main looper, so the callback runs on the UI thread whichever
        // worker thread posts it.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCitySuccess(city));
    }

    // 失败回调（主线程）
    private static void postFailed(final GeoCallback callback, final String errorMsg) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(errorMsg));
    }

    // ========== 测试代码 ==========
    public static void main(String[] args) {
        // 测试：北京坐标
        double lat = 39.9075;
        double lon = 116.3972;
        // The call returns at once; the output appears only when the posted callback runs on the
        // main looper.
        requestOpenStreetMap(lat, lon, new GeoCallback() {
            @Override
            public void onCitySuccess(String city) {
                System.out.println("获取到的城市：" + city);
            }

            @Override
            public void onFailed(String errorMsg) {
                System.err.println("失败原因：" + errorMsg);
            }
        });
    }
}
