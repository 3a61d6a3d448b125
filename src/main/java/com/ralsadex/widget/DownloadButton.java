/*
 * Turns the update State into the button's look and a tap into one call on the action listener.
 * setState stores the state, redraws and then tells the state listener, so that listener always
 * sees a view that already matches. onClick first moves IDLE, CHECKED and PAUSED to a busy state
 * through setState and only then calls the action listener, so a second tap in the meantime falls
 * into the ignored busy case. setProgress is separate from the state: it clamps the value, moves
 * the bar and tells the progress listener, even while the bar is hidden.
 */
package com.ralsadex.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.fota.R;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.utils.FotaLog;

/**
 * The big round button of the main screen. It shows the update state (a colour and a word, the
 * progress while downloading) and turns a tap into the action that state calls for. Every
 * setState redraws and tells the state listener, even when the state is unchanged.
 */
public class DownloadButton extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "DownloadButton";
    /**
     * Progress is kept on a 0 to 100 scale; callers read it through getMaxProgress and scale to
     * it, e.g. 40 MB of 80 MB gives 50.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * One callback per tappable state; the button only reports the tap, and the listener does the
     * download or update work and later moves the button on with setState.
     */
    public interface OnActionListener {
        void onChecking(DownloadButton btn);

        void onStartDownload(DownloadButton btn);

        void onStopDownload(DownloadButton btn);

        void onResumeDownload(DownloadButton btn);

        void onStartUpdate(DownloadButton btn);

        void onError(DownloadButton btn);
    }

    public interface OnButtonStateChangedListener {
        void onButtonStateChanged(State state);
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    /**
     * Starts as IDLE, so the first redraw in the constructor shows the check word and the init
     * colour.
     */
    private State mState = State.IDLE;
    private int mProgress;

    private final TextView mText;
    private final ProgressBar mProgressBar;
    private final ProgressBar mSpinner;
    /**
     * A single oval drawable owned by the button; redraw recolours it in place rather than making
     * a new background.
     */
    private final GradientDrawable mBackground = new GradientDrawable();

    private OnActionListener mActionListener;
    private OnButtonStateChangedListener mStateListener;
    private OnProgressChangedListener mProgressListener;

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout has to be inflated into this view before the findViewById calls, and it must
        // hold these three ids, or the lookups give null and setMax fails.
        inflate(context, R.layout.layout_download_button, this);
        mText = (TextView) findViewById(R.id.text_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.btn_progress);
        mSpinner = (ProgressBar) findViewById(R.id.spinner);
        mProgressBar.setMax(MAX_PROGRESS);
        mBackground.setShape(GradientDrawable.OVAL);
        setBackground(mBackground);
        setOnClickListener(this);
        // Runs last, because redraw uses the text, spinner and progress views found above.
        redraw();
    }

    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    public void setOnButtonStateChangedListener(OnButtonStateChangedListener listener) {
        mStateListener = listener;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mProgressListener = listener;
    }

    /**
     * Nothing compares old and new state, so callers that set the same state again still trigger a
     * redraw and a listener call.
     */
    public void setState(State state) {
        FotaLog.v(TAG, "setState " + mState + " -> " + state);
        mState = state;
        redraw();
        if (mStateListener != null) {
            mStateListener.onButtonStateChanged(state);
        }
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped before use, e.g. 130 becomes 100 and -5 becomes 0; the
        // listener gets the clamped value.
        mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        mProgressBar.setProgress(mProgress);
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(mProgress);
        }
    }

    @Override
    public void onClick(View v) {
        FotaLog.v(TAG, "onClick in " + mState);
        // With no action listener a tap changes nothing, not even the state.
        if (mActionListener == null) {
            return;
        }
        switch (mState) {
            case IDLE:
                setState(State.CHECKING);
                mActionListener.onChecking(this);
                break;
            case CHECKED:
                setState(State.PREPARE);
                mActionListener.onStartDownload(this);
                break;
            // The state stays DOWNLOADING here; the button shows PAUSED only when the listener
            // side calls setState.
            case DOWNLOADING:
                mActionListener.onStopDownload(this);
                break;
            case PAUSED:
                setState(State.PREPARE);
                mActionListener.onResumeDownload(this);
                break;
            // Both install states lead to the same action, and neither changes the state before
            // the call.
            case DOWNLOADED:
            case VERIFIED:
                mActionListener.onStartUpdate(this);
                break;
            case ERROR:
                mActionListener.onError(this);
                break;
            default:
                // CHECKING, PREPARE and VERIFYING are busy: taps are ignored.
                break;
        }
    }

    /**
     * Maps the current state to a colour, a word and which of the text, spinner and progress bar
     * are shown.
     */
    private void redraw() {
        int color;
        int word;
        switch (mState) {
            case CHECKED:
            case PREPARE:
                color = R.color.progress_color_downloading;
                word = R.string.download;
                break;
            case DOWNLOADING:
                color = R.color.progress_color_downloading;
                word = R.string.pause;
                break;
            case PAUSED:
                color = R.color.progress_color_resuming;
                word = R.string.btn_continue;
                break;
            case DOWNLOADED:
            case VERIFYING:
            case VERIFIED:
                color = R.color.progress_color_installing;
                word = R.string.install;
                break;
            case ERROR:
                // The error colour is a platform resource, the other colours come from the app.
                color = android.R.color.holo_red_dark;
                word = R.string.info_download_error;
                break;
            default: // IDLE, CHECKING
                color = R.color.progress_color_init;
                word = R.string.check;
                break;
        }
        // These are the same three states that onClick ignores, so a spinner is shown exactly
        // while taps do nothing.
        boolean busy = mState == State.CHECKING || mState == State.PREPARE
                || mState == State.VERIFYING;
        mBackground.setColor(getResources().getColor(color));
        // The word is set even in busy states, where the text is hidden, so it is already right
        // when the text shows again.
        mText.setText(word);
        // Busy states show a spinner instead of the word.
        mText.setVisibility(busy ? View.GONE : View.VISIBLE);
        mSpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        // The bar stays visible while PAUSED, so the progress reached so far remains on screen.
        mProgressBar.setVisibility(mState == State.DOWNLOADING || mState == State.PAUSED
                ? View.VISIBLE : View.GONE);
    }
}
