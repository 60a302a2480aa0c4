package com.beldelin.one.h7.utils;

import android.content.Context;
import android.content.Intent;

import com.beldelin.one.utils.StringUtil;

/**
 * Offers a file (a report) to other apps through the system's share sheet.
 */
public class ShareFileUtils {

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(StringUtil.getWordFileIntent(path).getType());
        intent.putExtra(Intent.EXTRA_STREAM, StringUtil.getWordFileIntent(path).getData());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
