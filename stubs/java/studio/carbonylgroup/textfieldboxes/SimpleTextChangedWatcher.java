// Stand-in for textfieldboxes' SimpleTextChangedWatcher: told of every text change in a TextFieldBoxes.
package studio.carbonylgroup.textfieldboxes;

public interface SimpleTextChangedWatcher {
    void onTextChanged(String text, boolean hasFocus);
}
