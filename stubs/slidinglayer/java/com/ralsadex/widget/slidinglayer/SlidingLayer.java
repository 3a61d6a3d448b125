/*
 * Stand-in for the outside SlidingLayer widget (a sliding panel library) that the app was built
 * with; no package registry serves it. Only the members the app calls are here: a FrameLayout
 * that, while sliding is enabled, opens on a tap (slides fully into view) and closes on the next
 * (slides back so only its top strip shows), and tells its OnInteractListener.
 */
package com.ralsadex.widget.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private static final int PEEK_DP = 64;
    private static final int DURATION_MS = 300;

    public interface OnInteractListener {
        void onOpen();

        void onOpened();

        void onClose();

        void onClosed();
    }

    private OnInteractListener mListener;
    private boolean mOpened;
    private boolean mSlidingEnabled = true;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSlidingEnabled) {
                    return;
                }
                if (mOpened) {
                    closeLayer(true);
                } else {
                    openLayer(true);
                }
            }
        });
    }

    public void setOnInteractListener(OnInteractListener listener) {
        mListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    private void openLayer(boolean smoothAnim) {
        if (mOpened) {
            return;
        }
        mOpened = true;
        if (mListener != null) {
            mListener.onOpen();
        }
        slideTo(0, smoothAnim);
        if (mListener != null) {
            mListener.onOpened();
        }
    }

    public void closeLayer(boolean smoothAnim) {
        if (!mOpened) {
            return;
        }
        mOpened = false;
        if (mListener != null) {
            mListener.onClose();
        }
        slideTo(closedOffset(), smoothAnim);
        if (mListener != null) {
            mListener.onClosed();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTranslationY(mOpened ? 0 : closedOffset());
    }

    private int closedOffset() {
        int peek = (int) (PEEK_DP * getResources().getDisplayMetrics().density);
        return Math.max(0, getHeight() - peek);
    }

    private void slideTo(float y, boolean smoothAnim) {
        animate().cancel();
        if (smoothAnim) {
            animate().translationY(y).setDuration(DURATION_MS);
        } else {
            setTranslationY(y);
        }
    }
}
