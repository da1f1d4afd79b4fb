package com.lannoren.appmakerstorenative.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a picture for a fragment: asks for the storage permission first, then opens
 * the device's picker; the result comes back as the path of a local copy.
 */
public class ChooseImageHelper {

    /** The code LoginSignUpFragment's onActivityResult takes for a picked avatar. */
    public static final int REQUEST_CODE_PICK_IMAGE = 112;
    /**
     * The fragment must pass the permission result on to this helper, or a granted request opens
     * nothing.
     */
    private static final int REQUEST_CODE_PERMISSION = 7002;

    private final Fragment fragment;

    public ChooseImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void selectImage() {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            fragment.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled. A refusal does nothing.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Once the permission is granted, the picker opens straight away.
            selectImage();
        }
    }

    /**
     * The picked picture's path, or null when the result is not a picked picture.
     */
    public String onActivityResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_IMAGE || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // A file URI already has a path. Other URIs, such as content ones, are copied to a local
        // file.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = fragment.getActivity();
        // The time in the name keeps picks from overwriting each other. The file is named .jpg
        // whatever the picture's format.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
