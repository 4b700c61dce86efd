/*
 * Shows dialogs on the given MainActivity through its support FragmentManager.
 * showStorageJumpFragment creates a StorageJumpFragment, hands it the callback and shows it under
 * the tag storage_jump. The OK button calls confirm() on that callback, and Cancel only closes the
 * dialog.
 */
package com.ellafen.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ellafen.app.MainActivity;
import com.ellafen.app.R;

/**
 * fragment管理
 */
public class EGameFragmentManager {
    private final MainActivity activity;

    public EGameFragmentManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 提示需要存储权限，确认后跳转设置
     */
    public void showStorageJumpFragment(EGameOKCallBack callBack) {
        StorageJumpFragment fragment = new StorageJumpFragment();
        // The callback is held only in this field, not in the fragment arguments, so a fragment
        // the system recreates has no callback.
        fragment.callBack = callBack;
        fragment.show(activity.getSupportFragmentManager(), "storage_jump");
    }

    public static class StorageJumpFragment extends DialogFragment {
        EGameOKCallBack callBack;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.storage_permission_message)
                    .setPositiveButton(R.string.storage_permission_ok, (dialog, which) -> {
                        // This check covers that recreated case, where OK just dismisses the
                        // dialog.
                        if (callBack != null) {
                            callBack.confirm();
                        }
                    })
                    .setNegativeButton(R.string.storage_permission_cancel, null)
                    .create();
        }
    }
}
