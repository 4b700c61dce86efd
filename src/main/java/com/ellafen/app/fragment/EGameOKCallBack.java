/*
 * Callback a dialog invokes when the user presses its confirm button.
 */
package com.ellafen.app.fragment;

/**
 * 弹窗确认回调
 */
public interface EGameOKCallBack {
    void confirm();
}
