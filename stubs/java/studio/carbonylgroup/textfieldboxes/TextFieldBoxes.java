// Stand-in for textfieldboxes' TextFieldBoxes: a box around one ExtendedEditText showing its error and reporting its text changes.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TextFieldBoxes extends FrameLayout {
    private ExtendedEditText editText;
    private SimpleTextChangedWatcher watcher;

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!(child instanceof ExtendedEditText)) return;
        editText = (ExtendedEditText) child;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getError() != null) editText.setError(null);
                if (watcher != null) watcher.onTextChanged(s.toString(), editText.hasFocus());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setError(String errorText, boolean giveFocus) {
        // The error is shown as the inner field's own error popup in this stub, whereas
        // textfieldboxes writes it into the box's bottom label.
        editText.setError(errorText);
        if (giveFocus) editText.requestFocus();
    }

    public void setSimpleTextChangeWatcher(SimpleTextChangedWatcher watcher) {
        this.watcher = watcher;
    }
}
