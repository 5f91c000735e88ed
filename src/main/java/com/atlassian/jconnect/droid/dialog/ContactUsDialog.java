/*
 * Shows a centered dialog with a transparent window background. Its content is a contact-us
 * layout, looked up by resource name, placed inside a RelativeLayout, with a close image
 * overlapping the layout's top-right corner. The constructor sets up the window. onCreate builds
 * the views and then positions them with initViewPositon. initViewPositon needs createCrossImage
 * to have run first, because it reads the width of the image's drawable. Both buttons in the
 * layout start FeedbackMainActivity using the context passed to the constructor.
 */
package com.atlassian.jconnect.droid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.atlassian.jconnect.droid.activity.FeedbackMainActivity;
import com.atlassian.jconnect.droid.util.ResourceUtil;

/**
 * Dialog offering to send feedback or open the feedback inbox, with a cross image to close it.
 */
public class ContactUsDialog extends Dialog {

    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private ImageView mCrossImage;
    private Context mContext;

    public ContactUsDialog(Context context) {
        super(context);
        // A tap outside the panel does not dismiss the dialog; the cross image's click listener
        // dismisses it.
        this.setCanceledOnTouchOutside(false);
        this.mContext = context;

        Window window = getWindow();

        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The animation style is resolved by name at runtime through ResourceUtil rather than
        // through a generated R constant.
        window.setWindowAnimations(ResourceUtil.getStyleId(mContext, "dialogWindowAnim"));

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        wl.alpha = 1.0f;
        window.setAttributes(wl);
    }

    private void createCrossImage() {
        mCrossImage = new ImageView(this.getContext());

        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUsDialog.this.dismiss();
            }
        });

        // The intrinsic width of this platform drawable sets every margin computed in
        // initViewPositon.
        Drawable myDrawable = getContext().getResources().getDrawable(android.R.drawable.ic_delete);
        
        mCrossImage.setImageDrawable(myDrawable);
    }

    /**
     * Each call builds and shows a new dialog instance.
     */
    public static void showDialog(Context context) {
        final ContactUsDialog dialog = new ContactUsDialog(context);
        dialog.show();
    }

    /**
     * Expects relativeLayout, linearLayout and mCrossImage to be set already, and adds both views
     * to relativeLayout, so it belongs in a single onCreate pass.
     */
    public void initViewPositon() {
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        int crossImageWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        // For example, an intrinsic width of 40 gives side margins of 20 + 40 = 60 and a top
        // margin of 20.
        int linearLayoutMargin = crossImageWidth / 2 + crossImageWidth;

        int margin = crossImageWidth / 2;
        linearLayoutParams.setMargins(linearLayoutMargin, margin, linearLayoutMargin, 0);

        linearLayout.setLayoutParams(linearLayoutParams);
        // The panel is added before the cross image, so RelativeLayout draws the image on top of
        // it.
        relativeLayout.addView(linearLayout);


        RelativeLayout.LayoutParams crossImageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        crossImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        crossImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // With a width of 40, the image spans 80 to 40 pixels from the right edge while the panel
        // ends at 60, so the image straddles the panel's corner; the panel's top margin of 20 lets
        // it overlap vertically too.
        crossImageParams.setMargins(0, 0, crossImageWidth, 0);
        mCrossImage.setLayoutParams(crossImageParams);

        relativeLayout.addView(mCrossImage);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        relativeLayout = new RelativeLayout(this.getContext());

        linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                ResourceUtil.getLayoutId(getContext(), "jconnect_droid_contact_us"), null);
        // In ARGB, 0x80 alpha on black gives a half-transparent dark backdrop behind the inflated
        // content.
        linearLayout.setBackgroundColor(0x80000000);

        createCrossImage();
        initViewPositon();

        setContentView(relativeLayout);

        // The button is found by resource name, so a layout that lacks this id would make the
        // lookup return null.
        Button sendFeedbackButton = (Button) linearLayout.findViewById(ResourceUtil.getId(getContext(), "jconnect.droid.contactus.send"));
        sendFeedbackButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The dialog is not dismissed before the activity is started.
                    Intent intent = new Intent(mContext, FeedbackMainActivity.class);
                    mContext.startActivity(intent);
                    
            }
        });

        Button viewInboxButton = (Button) linearLayout.findViewById(ResourceUtil.getId(getContext(), "jconnect.droid.contactus.inbox"));
        viewInboxButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                    Intent intent = new Intent(mContext, FeedbackMainActivity.class);
                    mContext.startActivity(intent);
            }
        });
    }
}
