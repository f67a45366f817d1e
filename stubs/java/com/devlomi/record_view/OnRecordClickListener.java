// Stand-in for record_view's OnRecordClickListener: a plain click on the RecordButton.
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
