/*
 * Shrinks an image file so it fits roughly 480 by 800, re-encodes it as JPEG at quality 80 into a
 * new temporary file, and returns that file's absolute path. getCompressPathName drives the flow:
 * decode with subsampling first, then write the bitmap out. It returns null when the decode yields
 * no bitmap or the temporary file cannot be created.
 */
package com.atlassian.jconnect.droid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    private static void compressBmpToFile(Bitmap bmp, File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 80;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static Bitmap compressImageFromFile(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true; //只读边,不读内容
        BitmapFactory.decodeFile(srcPath, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;
        float ww = 480f;
        int be = 1;
        // Only the longer side is tested; for example a 2000 by 1000 image gives be = (int)(2000 /
        // 480) = 4, so the decoder reads about 500 by 250.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        // Square images match neither branch and keep be at 1, so they decode at full size.
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inPurgeable = true;// 同时设置才会有效
        newOpts.inInputShareable = true;


        return BitmapFactory.decodeFile(srcPath, newOpts);
    }

    public static String getCompressPathName(String path){
        String newPath = null;
        Bitmap temp = compressImageFromFile(path);
        if (temp != null){
            try
            {
                // createTempFile gives a unique name in the default temp directory, so earlier
                // results are never overwritten.
                File file = File.createTempFile("jira_", ".jpg");
                ImageUtil.compressBmpToFile(temp, file);
                newPath = file.getAbsolutePath();
            }
            catch (IOException e)
            {
            }
        }
        return newPath;
    }


}
