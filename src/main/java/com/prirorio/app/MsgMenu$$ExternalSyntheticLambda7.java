/*
 * Runnable with two uses, fixed by which constructor builds it. One use toggles an expandable
 * picker panel. The other passes a PdfRenderer, page state, bitmaps and views to a FileViewer
 * handler. The picker shares state through one-element arrays, so the expanded flag, selected tab
 * and tab callback read here are the same slots the caller holds, and each run sees their current
 * values.
 */
package com.prirorio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

public final /* synthetic */ class MsgMenu$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ Object f$5;
    public final /* synthetic */ View f$4;
    public final /* synthetic */ int f$6;

    /**
     * Picker variant. expanded, selectedTab and onTabSelected are holders read and written in
     * place. pickerHeight is the panel's full layout height, reached when it opens.
     */
    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda7(boolean[] expanded, int[] selectedTab, Runnable[] onTabSelected, LinearLayout panel, MsgMenu.Chevron chevron, LinearLayout options, int pickerHeight) {
        this.$r8$classId = 0;
        this.f$0 = expanded;
        this.f$1 = selectedTab;
        this.f$2 = onTabSelected;
        this.f$3 = panel;
        this.f$4 = chevron;
        this.f$5 = options;
        this.f$6 = pickerHeight;
    }

    /**
     * PDF variant. Its arguments are only stored here and forwarded unchanged when the runnable
     * runs.
     */
    public /* synthetic */ MsgMenu$$ExternalSyntheticLambda7(PdfRenderer pdfRenderer, int[] state, Activity activity, ChatActivity.GalleryImageView galleryImageView, Bitmap[] bitmaps, TextView textView, int i) {
        this.$r8$classId = 1;
        this.f$0 = pdfRenderer;
        this.f$1 = state;
        this.f$2 = activity;
        this.f$3 = galleryImageView;
        this.f$5 = bitmaps;
        this.f$4 = textView;
        this.f$6 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                {
                    boolean[] expanded = (boolean[]) this.f$0;
                    int[] selectedTab = this.f$1;
                    Runnable[] onTabSelected = (Runnable[]) this.f$2;
                    final LinearLayout panel = (LinearLayout) this.f$3;
                    MsgMenu.Chevron chevron = (MsgMenu.Chevron) this.f$4;
                    LinearLayout options = (LinearLayout) this.f$5;
                    final int pickerHeight = this.f$6;
                    // The flag is flipped before any animation starts, so a tap during an
                    // animation reverses from the new state. The final local lets the listeners
                    // below know this run's direction.
                    final boolean nowExpanded = !expanded[0];
                    expanded[0] = nowExpanded;
                    // On opening, the recent tab is reselected and refilled. The panel is made
                    // visible before its height grows from 0.
                    if (nowExpanded) {
                        selectedTab[0] = 0;
                        // onTabSelected[0] must already hold a Runnable before the first opening.
                        onTabSelected[0].run();
                        panel.setVisibility(View.VISIBLE);
                    }
                    // The chevron rotates to 180 degrees when open and back to 0 when closed, over
                    // 220 ms.
                    chevron.animate().rotation(nowExpanded ? 180.0f : 0.0f).setDuration(220L).start();
                    // The options row fades out on open and in on close, and its end action
                    // receives the direction. On close the row is made visible at once so the
                    // fade-in shows.
                    options.animate().alpha(nowExpanded ? 0.0f : 1.0f).setDuration(160L).withEndAction(new Net$$ExternalSyntheticLambda17(options, nowExpanded, 2)).start();
                    if (!nowExpanded) {
                        options.setVisibility(View.VISIBLE);
                    }
                    // Height runs from 0 to pickerHeight on open and back on close. For example,
                    // pickerHeight 600 animates from 0 to 600 over 260 ms.
                    ValueAnimator animator = ValueAnimator.ofInt(nowExpanded ? 0 : pickerHeight, nowExpanded ? pickerHeight : 0);
                    animator.setDuration(260);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                        public final void onAnimationUpdate(ValueAnimator animation) {
                            ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
                            layoutParams.height = ((Integer) animation.getAnimatedValue()).intValue();
                            panel.setLayoutParams(layoutParams);
                            // Opacity follows the height ratio, so a height of 300 out of 600
                            // gives alpha 0.5. pickerHeight is expected to be positive.
                            panel.setAlpha((float) ((Integer) animation.getAnimatedValue()).intValue() / pickerHeight);
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                        public void onAnimationEnd(Animator animation) {
                            // Only a collapse hides the panel, so a closed picker
                            // takes no space; one reopened meanwhile stays shown.
                            if (nowExpanded || expanded[0]) {
                                return;
                            }
                            panel.setVisibility(View.GONE);
                        }
                    });
                    animator.start();
                    return;
                }
            default:
                {
                    TextView textView = (TextView) this.f$4;
                    // Any selector other than 0 casts the stored fields back to their types and
                    // forwards them with the int f$6.
                    PdfRenderer pdfRenderer = (PdfRenderer) this.f$0;
                    int[] state = this.f$1;
                    ChatActivity.GalleryImageView galleryImageView = (ChatActivity.GalleryImageView) this.f$3;
                    Bitmap[] bitmaps = (Bitmap[]) this.f$5;
                    FileViewer.$r8$lambda$hXx5twRXcPWFd54c0REzqLp_CIs(pdfRenderer, state, (Activity) this.f$2, galleryImageView, bitmaps, textView, this.f$6);
                    return;
                }
        }
    }
}
