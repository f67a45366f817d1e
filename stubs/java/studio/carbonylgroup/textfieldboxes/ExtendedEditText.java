// Stand-in for textfieldboxes' ExtendedEditText: the text field inside a TextFieldBoxes, with drop-down suggestions.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class ExtendedEditText extends AppCompatAutoCompleteTextView {
    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
