/*
 * Draws a QR bitmap from the string in its arguments, sized to the laid-out view, and adds an oval
 * avatar image loaded from an optional URL. Both steps are posted so they run after layout, when
 * measured sizes are known. The QR is drawn first because the avatar is shown only when encoding
 * succeeded.
 */
package com.prirero.android.modules.qrscanner;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.utils.QREncoder;
import com.prirero.android.utils.image.ImageLoader;

import timber.log.Timber;

public class ScannerQrFragment extends Fragment {

    public static final String EXTRA_QR_CODE = "ScannerQrFragment#QRData";
    public static final String EXTRA_QR_EMBEDDED_IMAGE_URL = "ScannerQrFragment#AvatarUrl";
    private static final float QR_SIZE_PERCENT = 0.7f;

    private RoundedImageView qrImage;
    private RoundedImageView qrAvatar;
    private View contentView;
    private boolean qrImageSet = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_scanner_qr, container, false);
        qrImage = contentView.findViewById(R.id.qrContainer);
        qrAvatar = contentView.findViewById(R.id.qrAvatar);
        // setQrImage must run first, since setQrAvatar reads the qrImageSet flag it sets.
        contentView.post(() -> {
            setQrImage();
            setQrAvatar();
        });

        return contentView;
    }

    private void setQrAvatar() {
        // The avatar is hidden when no QR code was given or encoding failed.
        if (!qrImageSet) {
            qrAvatar.setVisibility(View.GONE);
            return;
        }

        // Without a URL the avatar keeps the visibility set by the layout; with one it appears
        // only once the image loads, and is hidden if loading fails.
        if (getArguments() != null && getArguments().getString(EXTRA_QR_EMBEDDED_IMAGE_URL) != null) {
            ImageLoader.loadImageAsync(getArguments().getString(EXTRA_QR_EMBEDDED_IMAGE_URL),
                    qrImage.getContext(), new ImageLoader.ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(@Nullable Drawable drawable) {
                            qrAvatar.setVisibility(View.VISIBLE);
                            qrAvatar.setImageBitmap(ImageHelper.createBitmapFromDrawable(drawable));
                            qrAvatar.setBorderColor(Color.WHITE);
                            qrAvatar.setBorderWidth(12f);
                            qrAvatar.setOval(true);
                        }

                        @Override
                        public void onLoadingFailed(@Nullable Exception exception) {
                            qrAvatar.setVisibility(View.GONE);
                        }

                    });
        }
    }

    private void setQrImage() {
        // A missing code leaves qrImageSet false; a WriterException also clears it and is logged,
        // leaving the image view without a bitmap from here.
        if (getArguments() != null && getArguments().getString(EXTRA_QR_CODE) != null) {
            QREncoder qrEncoder = new QREncoder();
            try {
                qrImage.setImageBitmap(qrEncoder
                        .encodeAsBitmap(getArguments().getString(EXTRA_QR_CODE), BarcodeFormat.QR_CODE, getQrImageSize()));
                qrImage.setCornerRadius(50f);
                qrImageSet = true;
            } catch (WriterException e) {
                qrImageSet = false;
                Timber.e(e, "Failed encoding QR");

            }
        }
    }

    /**
     * Uses 70% of the shorter measured side; a 1000×800 view gives (int)(800 × 0.7) = 560. Before
     * layout both sides are 0, so the size would be 0.
     */
    private int getQrImageSize() {
        int viewHeight = contentView.getMeasuredHeight();
        int viewWidth = contentView.getMeasuredWidth();

        return (int) ((viewHeight > viewWidth ? viewWidth : viewHeight) * QR_SIZE_PERCENT);
    }
}
