/*
 * Link span that opens its URL like URLSpan, drawn in one fixed color.
 */
package com.ellafen.app.client;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * 指定颜色的超链接，点击打开链接
 */
public class MyURLSpan extends URLSpan {
    private final int color;

    public MyURLSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Set after super so this color replaces the default link color.
        ds.setColor(color);
    }
}
