/*
 * Shows one sticker pack that arrives in the launching intent under the "sticker_packs" key. It
 * fills the header fields and a preview scaled to screen width, and sets the download button by
 * whether the local sticker database already holds the pack. A tap on download either sends the
 * add request at once or, for a member-only pack when the current user is not a member, offers to
 * open the member center. The nested request subclass handles the reply: a non-empty sticker list
 * is stored locally and announced to listeners, while a failure re-enables the button so the user
 * can retry.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.AddStickerPacksRequest;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 功能描述：表情包详情
 */
public class StickerPackDetailActivity extends BaseActivity implements View.OnClickListener{

    private SimpleDraweeView mThumbnail;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mPrice;
    private TextView mDescription;
    private FancyButton mDownload;
    private ImageView mPreviewImg;
    /**
     * Read from the intent in setupData; if the extra is missing it stays null and none of the
     * views are filled.
     */
    private StickerPacks mStickerPacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_detail);

        Toolbar toolbar = getActionBarToolbar();
        if (null != toolbar) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mThumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
        mTitle = (TextView) findViewById(R.id.title);
        mArtist = (TextView) findViewById(R.id.artist);
        mPrice = (TextView) findViewById(R.id.price);
        mDescription = (TextView) findViewById(R.id.description);
        mDownload = (FancyButton) findViewById(R.id.download);
        mPreviewImg = (ImageView) findViewById(R.id.preview_img);
    }

    private void setupEvent() {
        mDownload.setOnClickListener(this);
    }

    private void setupData() {
        Intent intent = getIntent();
        mStickerPacks = (StickerPacks) intent.getSerializableExtra("sticker_packs");
        if (mStickerPacks != null) {
            setStickerPackData();
        }
    }

    private void setStickerPackData() {
        // The pack's thumbnail and preview paths are relative, so both get the same asset host
        // prefixed.
        mThumbnail.setImageURI(Uri.parse(
                "http://sticker-assets.example/" + mStickerPacks.thumbnail));
        mTitle.setText(mStickerPacks.name);
        mArtist.setText(mStickerPacks.artist);
        getSupportActionBar().setTitle(mStickerPacks.name);
        mDescription.setText(mStickerPacks.description);
        // The local database decides the initial button state: an already-stored pack gets a grey,
        // disabled button, and any other pack gets an enabled download button.
        boolean isExist = StickerPacksSqlManager.findStickerPacksIsExist(mStickerPacks.id);
        if (isExist) {
            mDownload.setText(getResources().getString(R.string.already_download));
            mDownload.setBackgroundColor(getResources().getColor(R.color.gray_text));
            mDownload.setEnabled(false);
        } else {
            mDownload.setText(getResources().getString(R.string.download));
            mDownload.setEnabled(true);
        }
        // Only the label changes here; the member check itself happens on click.
        if (mStickerPacks.isMember) {
            mPrice.setText(R.string.member);
        } else {
            mPrice.setText(R.string.free);
        }
        // The preview loads asynchronously, and its view is resized only once the bitmap is
        // available, because the final height depends on the image's own proportions.
        MyApplication.getInstance().imageLoader.displayImage(
                "http://sticker-assets.example/" + mStickerPacks.previewUri, mPreviewImg,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        LinearLayout.LayoutParams lp
                                = (LinearLayout.LayoutParams) mPreviewImg.getLayoutParams();
                        // Width is the screen width minus 16dp. For example, on a 1080 px screen
                        // at density 3, 16dp is 48 px, giving 1032 px.
                        lp.width = DensityUtil.getWidthInPx(StickerPackDetailActivity.this)
                                - DensityUtil.dip2px(StickerPackDetailActivity.this, 16);
                        // Height keeps the image's aspect ratio, and the double cast prevents
                        // integer truncation. For example, a 600x300 image at width 1032 gives
                        // 1032 / 600 * 300 = 516.
                        lp.height = (int) ((double) lp.width
                                / loadedImage.getWidth() * loadedImage.getHeight());
                        mPreviewImg.setLayoutParams(lp);
                    }
                });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                // A member-only pack downloads only for a member user; a free pack always
                // downloads directly.
                if (mStickerPacks.isMember) {
                    if (AppManager.getClientUser().isMember) {
                        startDownload();
                    } else {
                        showMemberDownloadDialog();
                    }
                } else {
                    startDownload();
                }
                break;
        }
    }

    private void showMemberDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_download_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the member center opens here; no download starts, so the user must tap
                // download again afterwards.
                Intent intent = new Intent(StickerPackDetailActivity.this, MemberCenterActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    private void startDownload() {
        // The request is sent first, and then the button is greyed and disabled, so further taps
        // cannot send duplicate requests until onErrorExecute re-enables it.
        new AddUserStickerPacksTask().request(mStickerPacks.id);

        mDownload.setText(getResources().getString(R.string.downloading));
        mDownload.setBackgroundColor(getResources().getColor(R.color.gray_text));
        mDownload.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Page tracking starts here and is closed in onPause, so each visit is counted as one page
        // view.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    class AddUserStickerPacksTask extends AddStickerPacksRequest {
        @Override
        public void onPostExecute(StickerPacks result) {
            // A null result changes nothing, so the button keeps its downloading text and stays
            // disabled.
            if (null != result) {
                if (null != result.stickersModels && result.stickersModels.size() != 0) {
                    // The pack is stored before listeners are notified. The button stays grey and
                    // disabled from startDownload, and only its text changes.
                    StickerPacksSqlManager.insertStickerPack(result);

                    UserStickerPackListener.getInstance().notifyAddStickerPack(result);

                    mDownload.setText(getResources().getString(R.string.already_download));
                } else {
                    // A reply with no stickers is handled as a failure, through the same path as a
                    // network error, using a local message.
                    onErrorExecute(getResources().getString(R.string.download_failure));
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);

            mDownload.setText(getResources().getString(R.string.download));
            // Restores the default and focus colours that startDownload replaced with grey, so the
            // button looks active again.
            mDownload.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
            mDownload.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
            mDownload.setEnabled(true);
        }
    }
}
