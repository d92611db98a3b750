package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.CancellableInputStream;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.SafeInterrupt;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.basic.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class IoHttp extends AbstractIoSession {

    private static final int DEFAULT_TIMEOUT  = Time.MINUTE;
    private static final String USER_AGENT = "user-agent";
    private static final String DEFAULT_USER_AGENT = "Fabric/1.0";
    private static final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

    private final HttpRequest.Builder requestBuilder;
    private final HttpClient client;
    private final String method;
    private InputStream input;
    private ByteArrayOutputStream output;
    private final SafeInterrupt safeInterrupt = new SafeInterrupt();

    @Override
    public void abort() throws Exception {
        safeInterrupt.cancel();
    }

    public IoHttp(String identifier, Map<String, Object> params) {
        URI uri = URI.create(url(identifier, Util.def(params.get("path"), "").toString(), params(params.get("params"))));
        requestBuilder = HttpRequest.newBuilder(uri);
        Duration timeout = Duration.ofMillis(parse(params.get("timeout"), DEFAULT_TIMEOUT));
        requestBuilder.timeout(timeout);
        Object headerParams = params.get("headers");
        boolean[] userAgent = {true};
        if(headerParams instanceof Map) {
            ((Map<?,?>)headerParams).forEach((k, v) -> {
                String h = k.toString();
                requestBuilder.header(h, Util.def(v, "").toString());
                if(USER_AGENT.equalsIgnoreCase(h))
                    userAgent[0] = false;
            });
        }
        if(userAgent[0])
            requestBuilder.header(USER_AGENT, DEFAULT_USER_AGENT);

        method = Util.def(params.get("method"), "").toString();
        client = client(params);
    }

    private HttpClient client(Map<String, Object> params) {
        boolean followRedirect = followRedirect(params);
        boolean noCertificateCheck = ParamConvertor.toBool(params.get("noCertificateCheck"));
        String proxyHost = ParamConvertor.toString(params.get("proxyHost"));
        long proxyPort = ParamConvertor.toInteger(params.get("proxyPort"));
        String id = String.valueOf(followRedirect) + noCertificateCheck + proxyHost + proxyPort;

        return clients.computeIfAbsent(id, key -> {
            var builder = HttpClient.newBuilder()
                    .followRedirects(followRedirect? HttpClient.Redirect.NORMAL:HttpClient.Redirect.NEVER)
                    .connectTimeout(Duration.ofMillis(Configurator.load(IoBasicSettings.class).IOHTTP_CONNECTION_TIMEOUT))
                    .version(HttpClient.Version.HTTP_1_1);
            if(noCertificateCheck)
                builder = builder.sslContext(noCertificateCheckSSLContext());
            if(!proxyHost.isEmpty()){
                InetSocketAddress inet = new InetSocketAddress(proxyHost, (int)ParamConvertor.toInteger(params.get("proxyPort")));
                builder= builder.proxy(ProxySelector.of(inet));
            }
            return builder.build();
        });
    }

    private boolean followRedirect(Map<String, Object> params) {
        Object value = params.get("followRedirect");
        return value == null || ParamConvertor.toBool(value);
    }

    private void method(HttpRequest.Builder requestBuilder, String method, boolean payload) {
        if("".equals(method))
            method = payload? "POST" : "GET";
        if(payload && "GET".equals(method))
            method = "POST";
        switch (method) {
            case "GET" -> requestBuilder.GET();
            case "POST", "PUT", "PATCH" -> requestBuilder.method(method, HttpRequest.BodyPublishers.ofByteArray(byteArray(output)));
            case "DELETE" -> {
                byte[] buff = byteArray(output);
                if(buff.length == 0)
                    requestBuilder.DELETE();
                else
                    requestBuilder.method("DELETE", HttpRequest.BodyPublishers.ofByteArray(buff));
            }
            default -> throw new IllegalArgumentException(method + " not supported");
        }
    }

    private byte[] byteArray(ByteArrayOutputStream output) {
        return output == null? new byte[]{} : output.toByteArray();
    }

    private int parse(Object timeout, int def) {
        return timeout == null? def : Integer.parseInt(timeout.toString());
    }

    private static final AtomicReference<SSLContext> noCertSSLContext = new AtomicReference<> ();
    private static SSLContext noCertificateCheckSSLContext() {
        if(noCertSSLContext.get() == null) {
            Log.a(IoHttp.class).warn("Using a HTTPS connection with noCertificateCheck");
            noCertSSLContext.set(Util.rte(()-> {
                TrustManager[] trustAllCerts = new TrustManager[]{new X509ExtendedTrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket){ //NOSONAR
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { //NOSONAR
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) { //NOSONAR
                    }
                }};

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom()); //NOSONAR
                return sc;
            }));
        }
        return noCertSSLContext.get();
    }

    @Override
    public InputStream read(Map<String, Object> params) throws Exception {
        method(requestBuilder, method, output != null);
        HttpResponse<InputStream> response = safeInterrupt.run(() -> client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream()));
        int status = response.statusCode();
        if(status > 299 || status < 200)
            throw new HttpException(Util.toString(response.body()), null, status, tryHeaders(response));
        params.put("response-header", responseHeader(response));
        params.put("status", response.statusCode());
        return input = new CancellableInputStream(response.body(), safeInterrupt);
    }

    private Map<String, Object> tryHeaders(HttpResponse<InputStream> response) {
        try {
            return responseHeader(response);
        } catch (Exception ignore) {
            return Collections.emptyMap();
        }
    }

    private Map<String, Object> responseHeader(HttpResponse<?> response) {
        Map<String, Object> m = new LinkedHashMap<>();
        for(Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
            String k = entry.getKey();
            if("Content-Length".equalsIgnoreCase(k)) {
                m.put("Content-Length", Long.parseLong(entry.getValue().get(0)));
                continue;
            }
            if("Date".equalsIgnoreCase(k)) {
                m.put("Date", new Date(Date.parse(entry.getValue().get(0))));
                continue;
            }

            List<String> v = entry.getValue();
            switch (v.size()) {
                case 0 -> m.put(k, "");
                case 1 -> m.put(k, v.get(0));
                default -> m.put(k, v);
            }
        }
        return m;
    }

    @Override
    public OutputStream write(Map<String, Object> params) throws Exception {
        if(Util.eq(method, "GET")) {
            throw new IllegalStateException("GET does not support sending request payload");
        }
        output= new ByteArrayOutputStream();
        return output;
    }

    @Override
    public String productName() {
        return "http";
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(input);
        Util.safeClose(output);
    }

    public static String encode(Object s) {
        return URLEncoder.encode(ParamConvertor.toString(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String params(Object params) {
        if (params instanceof Map)
            return paramsFromMap((Map) params);

        return ParamConvertor.toString(params);
    }

    private static String paramsFromMap(Map<?, ?> map) {
        if (map.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object k = entry.getKey().toString();
            for (Object v : ParamConvertor.toIterable(entry.getValue())) {
                if (sb.length() > 0)
                    sb.append("&");
                sb.append(String.format("%s=%s", encode(k), encode(v)));
            }
        }
        return sb.toString();
    }

    public static String url(String baseURL, String path, String queryString) {
        StringBuilder sb = new StringBuilder(baseURL);
        if(!Util.isEmpty(path)) {
            if(!baseURL.endsWith("/") && !path.startsWith("/"))
                sb.append("/");
            sb.append(path);
        }
        if(!Util.isEmpty(queryString)) {
            int q = sb.indexOf("?");
            if(q == -1) {
                sb.append("?");
            }
            else if(q != sb.length() -1) {
                int amp = sb.indexOf("&");
                if(amp != sb.length() - 1)
                    sb.append("&");
            }
            sb.append(queryString);
        }
        return sb.toString();
    }

}
