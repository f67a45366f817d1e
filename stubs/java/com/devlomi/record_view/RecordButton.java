// Stand-in for record_view's RecordButton: hold to record, slide left to cancel, release to finish.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class RecordButton extends AppCompatImageButton {
    private RecordView recordView;
    private float downX;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        setOnClickListener(listener::onClick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null) {
            return super.onTouchEvent(event);
        }
        // Nothing here scales the button while it is held, unlike the library's RecordButton,
        // which grows on press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                recordView.start();
                break;
            case MotionEvent.ACTION_MOVE:
                float bounds = recordView.cancelBounds * getResources().getDisplayMetrics().density;
                if (downX - event.getRawX() > bounds) {
                    recordView.cancelRecordView(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                recordView.finish();
                break;
        }
        return true;
    }
}
