/*
 * Fetches a page the WebView asked for a second time and returns its HTML with the bundled jsq.js
 * asset inlined in a script tag. Both the page and the asset are read through read, which decodes
 * them as UTF-8. The script is placed right after the opening head tag.
 */
package com.ellafen.app.util;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 页面注入工具
 */
public class CssUtil {
    private static final String JSQ_ASSET = "jsq.js"; // 游戏加速器脚本
    /**
     * Matches the first head tag in any letter case and with any attributes, such as <HEAD>.
     */
    private static final Pattern HEAD = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * 以原请求（地址与请求头）取回页面，把加速器脚本注入head，返回注入后的html
     */
    public static String injectJsq(AssetManager assets, WebResourceRequest request) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            // Copies the original headers so the server sees the same headers the WebView request
            // carried.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            String html;
            try (InputStream in = conn.getInputStream()) {
                html = read(in);
            } finally {
                conn.disconnect();
            }
            String script;
            try (InputStream in = assets.open(JSQ_ASSET)) {
                script = "<script>" + read(in) + "</script>";
            }
            Matcher head = HEAD.matcher(html);
            if (head.find()) {
                // For example, <html><HEAD><title> becomes <html><HEAD><script>…</script><title>;
                // a page without a head tag gets the script first.
                return html.substring(0, head.end()) + script + html.substring(head.end());
            }
            return script + html;
        } catch (IOException e) {
            // A failed fetch, including an error status thrown by getInputStream, or a missing
            // asset yields an empty string.
            Log.e("CssUtil", "注入失败: " + request.getUrl(), e);
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
