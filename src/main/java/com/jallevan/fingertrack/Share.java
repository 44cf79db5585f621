package com.jallevan.fingertrack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

/**
 * Shares the result image and text: to VK through its SDK, through the system chooser, to
 * Instagram's app, or into the gallery.
 */
public class Share {
    private static final String INSTAGRAM = "com.instagram.android";
    private final FragmentActivity activity;
    // The VK share kept while the player logs in.
    private Bitmap vkBitmap;
    private String vkText;

    public Share(FragmentActivity activity) {
        this.activity = activity;
        VKSdk.customInitialize(activity.getApplicationContext(),
                activity.getResources().getInteger(R.integer.com_vk_sdk_AppId), null);
    }

    public void shareButtons(Bitmap bitmap, String target, String text) {
        if (target.equals("vk")) {
            vkBitmap = bitmap;
            vkText = text;
            if (VKSdk.isLoggedIn()) {
                shareVK();
            } else {
                VKSdk.login(activity, VKScope.WALL, VKScope.PHOTOS);
            }
        } else if (target.equals("save")) {
            saveImage(bitmap);
            Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
        } else {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, text);
            // Instagram is looked for before the image is saved, so a missing app leaves no image.
            if (target.equals("in") && send.setPackage(INSTAGRAM).resolveActivity(activity.getPackageManager()) == null) {
                Toast.makeText(activity, R.string.no_instagram, Toast.LENGTH_SHORT).show();
                return;
            }
            send.putExtra(Intent.EXTRA_STREAM, saveImage(bitmap));
            activity.startActivity(target.equals("share") ? Intent.createChooser(send, activity.getString(R.string.share)) : send);
        }
    }

    private void shareVK() {
        new VKShareDialogBuilder()
                .setText(vkText)
                .setAttachmentImages(new VKUploadImage[]{new VKUploadImage(vkBitmap, VKImageParameters.pngImage())})
                .show(activity.getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }

    /** Puts the image into the gallery and returns its address there. */
    private Uri saveImage(Bitmap bitmap) {
        String title = activity.getString(R.string.app_name) + " " + System.currentTimeMillis();
        return Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, title));
    }

    // The activity's moments, handed to the VK SDK where it has a call for them.
    public void resumeVK() {
        VKSdk.wakeUpSession(activity);
    }

    public void pauseVK() {
        // The VK SDK has no call for this moment.
    }

    public void destroyVK() {
        // The VK SDK has no call for this moment.
    }

    /** A successful VK login goes on with the kept share; a failed or cancelled one drops it. */
    public void activityResultVK(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            public void onResult(VKAccessToken token) {
                shareVK();
            }

            public void onError(VKError error) {
                vkBitmap = null;
                vkText = null;
            }
        });
    }
}
