/*
 * Wraps one shared OkHttpClient for JSON POST calls whose replies arrive in a BaseResponse
 * envelope. postJson enqueues the call and reports through ApiCallback. postJsonSync blocks and
 * returns an ApiResult. Both build the request with buildPostJsonRequest, which rewrites the
 * address through serverUrl and adds login headers, and both unwrap the envelope by the caller's
 * type. The token-expired code is routed to the handler given to setGlobalErrorHandler. Every call
 * passes through LogInterceptor.
 */
package com.sellevik.social.net;

import android.annotation.SuppressLint;
import android.net.TrafficStats;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * OkHttpManager 网络请求管理类
 */
public class OkHttpManager {

    private static final String TAG = "OkHttpLog";

    // 网络请求一些错误码 自定义
    public static final int HTTP_ERROR_BASE = 1000;
    /**
     * Negative codes mark failures raised on this side, apart from server codes; HTTP status
     * failures become HTTP_ERROR_BASE plus the status, so 404 is reported as 1404.
     */
    public static final int NETWORK_ERROR_CODE = -100;
    public static final int PARSE_ERROR_CODE = -200;
    public static final int UNKNOWN_ERROR_CODE = -300;

    // 请求类型
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Volatile and assigned inside the synchronized getInstance, so every thread sees the one
     * fully built instance.
     */
    private static volatile OkHttpManager instance;
    /**
     * Shared by all calls so its connection pool and dispatcher are reused.
     */
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    /**
     * Inside this class the type name resolves to the nested GlobalHandlerError interface below,
     * not the same-named top-level one in this package; while it is null, handleGlobalError only
     * logs a warning.
     */
    private GlobalHandlerError globalErrorHandler;


    private OkHttpManager() {

        // Connect, read and write each time out after 15 seconds.
        client = new OkHttpClient.Builder().
                connectTimeout(15, TimeUnit.SECONDS).
                readTimeout(15, TimeUnit.SECONDS).
                writeTimeout(15, TimeUnit.SECONDS).
                addInterceptor(new LogInterceptor()).
                build();
    }

    /**
     * Builds a trust manager whose only anchor is the one X.509 certificate read from the stream;
     * the stream is read but not closed here.
     */
    private static X509TrustManager getServerTrustManager(InputStream certFile) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate serverCert = (X509Certificate) certificateFactory.generateCertificate(certFile);

        // 2. 创建一个包含服务器证书的 TrustStore
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be added; null input and password create it
        // empty.
        keyStore.load(null, null);  // 初始化一个空的 KeyStore
        keyStore.setCertificateEntry("server_root", serverCert);

        // 3. 创建一个信任该服务器证书的 TrustManager
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        // 4. 获取 TrustManagers
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

    }

    // 返回OkHttpManager的单例实例
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    // 设置全局错误处理器
    public void setGlobalErrorHandler(GlobalHandlerError globalErrorHandler) {
        this.globalErrorHandler = globalErrorHandler;
    }

    /**
     * 执行 POST 请求
     *
     * @param url 请求的URL
     */
    public <T> void postJson(String url, Object input, final Type type, final ApiCallback<T> callback) {
        // The request is built on the caller's thread, so an address that cannot be parsed throws
        // here rather than reaching the callback.
        Request request = buildPostJsonRequest(url,input);
        // enqueue returns at once; both methods below run on an OkHttp worker thread, not the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG+"网络请求失败：" + e.getMessage());
                // Transport failures such as timeouts or no connection land here with
                // NETWORK_ERROR_CODE and no response.
                callback.onFailure(new ApiError(NETWORK_ERROR_CODE, "网络请求失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, type, callback);
            }
        });
    }

    /**
     * 执行 POST 请求（同步）
     */
    public <T> ApiResult<T> postJsonSync(String url, Object input, final Type type) {
        try {
            Request request = buildPostJsonRequest(url,input);
            // execute blocks until the response arrives or a 15-second timeout expires, so this
            // must not run on the main thread.
            Response response = client.newCall(request).execute(); // 同步执行
            return handleResponseSync(response, type);
        } catch (IOException e) {
            LogUtils.e(TAG+"同步POST JSON请求网络异常："+e.getMessage() + e.getMessage());
            return ApiResult.failure(new ApiError(NETWORK_ERROR_CODE, "网络请求失败：" + e.getMessage()));
        } catch (Exception e) {
            LogUtils.e(TAG+"同步POST JSON请求网络异常："+e.getMessage() + e.getMessage());
            // Any other exception, for example from turning input into JSON or from an invalid
            // address, is reported as a parse error.
            return ApiResult.failure(new ApiError(PARSE_ERROR_CODE, "数据解析失败：" + e.getMessage()));
        }
    }

    /**
     * 系统属性 server.url（如 http://127.0.0.1:8080）设置时，请求改发到它的协议、主机和端口，路径不变；
     * 未设置时地址保持原样
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("server.url");
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        HttpUrl httpUrl = HttpUrl.parse(url);
        // Also returns the input unchanged when either address fails to parse.
        if (target == null || httpUrl == null) return url;
        // Only scheme, host and port are copied, so the original path and query survive; an https
        // request can thus go out as plain http.
        return httpUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    /**
     * 构建 GET 请求
     *
     * @param url 请求的URL
     * @return 构建好的 Request 对象
     */
    private Request buildGetRequest(String url, Object parameters) {
        // Fields become query parameters through a JSON round trip; null parameters add no query
        // string.
        Map<String, String> parametersMap = objectToMap(parameters);

        HttpUrl.Builder httpBuilder = HttpUrl.parse(serverUrl(url)).newBuilder();
        if (parametersMap != null) {
            for (Map.Entry<String, String> param : parametersMap.entrySet()) {
                httpBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder().
                url(httpBuilder.build()).
                get().
                headers(getHeader()).
                build();
        return request;
    }

    /**
     * 构建 POST 请求
     */
    private Request buildPostJsonRequest(String url, Object input) {
        // Null input is sent as an empty JSON object, so the server always receives a JSON body.
        String jsonBody = input == null ? "{}" : gson.toJson(input);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonBody);
        return new Request.Builder().
                url(serverUrl(url)).
                post(body).
                headers(getHeader()).
                build();
    }

    /**
     * 处理响应（异步回调）
     */
    @SuppressLint("LongLogTag")
    private <T> void handleResponse(Response response, Type type, ApiCallback<T> callback) {
        try {
            LogUtils.e(TAG+" ---------  handleResponse ----------");
            // Only a 2xx status with a body is parsed; anything else goes to the HTTP error
            // branch.
            if (response.isSuccessful() && response.body() != null) {
                // string reads the whole body into memory; it can still be read here because
                // LogInterceptor only peeked at it.
                String json = response.body().string();
                // Wraps the caller's type in BaseResponse so Gson builds a typed data field; for
                // List<LikeEntity> the parse target becomes BaseResponse<List<LikeEntity>>.
                Type baseType = TypeToken.getParameterized(BaseResponse.class, type).getType();
                BaseResponse<T> baseResponse = gson.fromJson(json, baseType);
                // Gson returns null for an empty body, and the call on that null throws and is
                // reported by the catch as a parse error.
                if (baseResponse.isSuccess()) {
                    LogUtils.e(TAG+" ---------  handleResponse isSuccess----------");
                    callback.onSuccess(baseResponse.getData());
                } else {
                    LogUtils.e(TAG+" ---------  handleResponse errorMsg ----------");
                    int code = baseResponse.getCode();
                    String msg = baseResponse.getErrorMsg();
                    // A token-expired code goes to the global handler instead, and then this
                    // callback gets neither onSuccess nor onFailure.
                    if (isGlobalError(code)) {
                        handleGlobalError(code, msg);
                    } else {
                        callback.onFailure(new ApiError(code, msg));
                    }
                }
            } else {
                int code = response.code();
                LogUtils.e(TAG+"HTTP错误：" + code);
                callback.onFailure(new ApiError(HTTP_ERROR_BASE + code, "HTTP错误：" + code));
            }
        } catch (Exception e) {
            LogUtils.e(TAG+"数据解析失败：" +e.getMessage());
            // Also catches exceptions thrown by the callback's own onSuccess or onFailure and
            // reports them through onFailure.
            callback.onFailure(new ApiError(PARSE_ERROR_CODE, "数据解析失败：" + e.getMessage()));
        } finally {
            // Closed on every path to free the connection; the body cannot be read after this.
            if (response != null) response.close();
        }
    }

    /**
     * 处理响应（同步进行）
     */
    @SuppressLint("LongLogTag")
    private <T> ApiResult<T> handleResponseSync(Response response, Type type) {
        try {

            if (response.isSuccessful() && response.body() != null) {

                String json = response.body().string();

                LogUtils.d(TAG, "同步响应内容: " + json);

                Type baseType = TypeToken.getParameterized(BaseResponse.class, type).getType();
                BaseResponse<T> baseResponse = gson.fromJson(json, baseType);
                if (baseResponse.isSuccess()) {
                    // Unlike the asynchronous path, a successful envelope is also checked for the
                    // global code, and the handler runs before the result is returned.
                    if (isGlobalError(baseResponse.getCode())) {
                        handleGlobalError(baseResponse.getCode(), baseResponse.getErrorMsg());
                    }
                    return ApiResult.success(baseResponse.getData());
                } else {
                    int code = baseResponse.getCode();
                    String msg = baseResponse.getErrorMsg();
                    // Here the global handler runs and the caller still gets the failure result.
                    if (isGlobalError(code)) {
                        handleGlobalError(code, msg);
                    }
                    return ApiResult.failure(new ApiError(code, msg));
                }
            } else {
                int code = response.code();
                return ApiResult.failure(new ApiError(HTTP_ERROR_BASE + code, "HTTP错误：" + code));
            }
        } catch (Exception e) {
            LogUtils.e(TAG+"同步POST JSON请求网络异常："+e.getMessage() + e.getMessage());

            return ApiResult.failure(new ApiError(PARSE_ERROR_CODE, "数据解析失败：" + e.getMessage()));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * 获取请求头
     *
     * @return 一个包含默认请求头的 Headers 对象
     */
    private Headers getHeader() {
        // Built fresh for each request, so the current login state and token are read at call
        // time.
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("Content-Type", "application/json");
        headersBuilder.add("clientType", "2");
        // Authorization and userId are added only while logged in; otherwise requests carry just
        // the two fixed headers.
        if (LoginManager.isLogin()) {
            headersBuilder.add("Authorization", LoginManager.getUserToken());
            headersBuilder.add("userId", LoginManager.getUserInfo().userId);
        }
        return headersBuilder.build();
    }

    /**
     * 处理全局错误
     */
    private void handleGlobalError(int code, String message) {
        if (globalErrorHandler == null) {
            LogUtils.w(TAG+"全局错误处理器未初始化！");
            return;
        }

        // With the callers in this class, only the token-expired code reaches this switch, because
        // isGlobalError accepts nothing else.
        switch (code) {
            case ErrorCode.TOKEN_EXPIRED:
                globalErrorHandler.handleTokenExpired();
                break;
            default:
                globalErrorHandler.handleOtherGlobalError(code, message);
        }
    }


    /**
     * 将对象转换为键值对 Map
     *
     * @param obj 需要转换的对象
     * @return 转换后的 Map，如果对象为 null 则返回 null
     */
    private Map<String, String> objectToMap(Object obj) {
        if (obj == null) return null;
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Gson leaves out null fields by default, so they produce no map entry.
        return gson.fromJson(gson.toJson(obj), type);
    }


    /**
     * 判断是否为全局错误码
     */
    private boolean isGlobalError(int code) {
        // ErrorCode here is the nested class below, so the code matched is 401, not the
        // package-level 2003.
        return code == ErrorCode.TOKEN_EXPIRED;
    }


    // 统一响应基类
    public static class ApiResult<T> {
        private boolean isSuccess;
        private T data;
        private ApiError error;

        /**
         * Private so that instances come only from success or failure, which keep data null on
         * failure and error null on success.
         */
        private ApiResult() {
        }

        public static <T> ApiResult<T> success(T data) {
            ApiResult<T> result = new ApiResult<>();
            result.isSuccess = true;
            result.data = data;
            result.error = null;
            return result;
        }

        public static <T> ApiResult<T> failure(ApiError error) {
            ApiResult<T> result = new ApiResult<>();
            result.isSuccess = false;
            result.data = null;
            result.error = error;
            return result;
        }

        // Getters
        public boolean isSuccess() {
            return isSuccess;
        }

        public T getData() {
            return data;
        }

        public ApiError getError() {
            return error;
        }
    }

    /**
     * postJson calls these on an OkHttp worker thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onFailure(ApiError error);
    }

    /**
     * 全局错误回调接口
     */
    public interface GlobalHandlerError {
        // 处理Token过期
        void handleTokenExpired();

        // 处理其他全局错误
        void handleOtherGlobalError(int errorCode, String error);
    }

    public static class ErrorCode {
        /**
         * Shadows the package-level ErrorCode inside OkHttpManager, so this 401 is what
         * isGlobalError and handleGlobalError compare against.
         */
        public static final int TOKEN_EXPIRED = 401;     //TOKEN过期
    }

    /**
     * Added as an application interceptor, so it runs once per call and the logged duration covers
     * everything further down the chain, including redirects and retries.
     */
    private static class LogInterceptor implements Interceptor {
        /**
         * Tags the thread with the process UID first, so sockets opened for this call are
         * attributed in TrafficStats.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            // 设置当前线程的流统计标签，使用当前进程的UID
            TrafficStats.setThreadStatsTag(android.os.Process.myUid());
            Request request = chain.request();
            // 打印请求信息
            LogUtils.d("OkHttpLog----------------- 请求开始 -----------------");
            LogUtils.d(TAG+"请求方法: " + request.method());
            LogUtils.d(TAG+"请求地址: " + request.url());
            // 记录请求参数
            if (request.method().equals("GET")) {
                // 对于 GET 请求，记录请求参数（可以通过 URL 查询参数来获取）
                LogUtils.d(TAG+"请求参数: " + request.url().query());
            } else if (request.method().equals("POST")) {
                // 对于 POST 请求，从 RequestBody 中获取请求体内容
                RequestBody requestBody = request.body();
                // Form bodies are logged as name=value pairs joined by &: fields a=1 and b=2 build
                // a=1&b=2& and the trailing & is cut.
                if (requestBody instanceof FormBody) {
                    FormBody formBody = (FormBody) requestBody;
                    StringBuilder params = new StringBuilder();
                    for (int i = 0; i < formBody.size(); i++) {
                        params.append(formBody.name(i));
                        params.append("=");
                        params.append(formBody.value(i));
                        params.append("&");
                    }
                    if (params.length() > 0) {
                        params = new StringBuilder(params.substring(0, params.length() - 1));
                    }
                    LogUtils.d(TAG+"请求参数: " + params);
                } else {
                    // 对于其他类型的 RequestBody（如 JSON），写入到缓冲区并读取为字符串
                    Buffer buffer = new Buffer();
                    // Other bodies are written into a separate buffer only for logging; the
                    // request itself is sent unchanged.
                    requestBody.writeTo(buffer);
                    String jsonParams = buffer.readUtf8();
                    LogUtils.d(TAG+"请求参数(JSON): " + jsonParams);
                }
            }
            // 执行请求并计算请求耗时
            long startTime = System.currentTimeMillis();
            // 继续处理请求并获取响应
            Response response = chain.proceed(request);
            // 计算请求耗时
            long endTime = System.currentTimeMillis();
            LogUtils.d(TAG+"请求耗时: " + (endTime - startTime) + "ms");
            // 记录响应结果
            LogUtils.d(TAG+"响应码: " + response.code());
            // peekBody with Long.MAX_VALUE copies the whole body into memory without consuming it,
            // so handleResponse can still read it.
            if (response.body() != null) {
                // 获取响应体
                String responseBodyString = response.peekBody(Long.MAX_VALUE).string(); // 使用 peekBody 避免影响流读取
                LogUtils.d(TAG+"响应内容: " + responseBodyString);
            }
            LogUtils.d("OkHttpLog----------------- 请求结束 -----------------");
            return response;
        }
    }

}
