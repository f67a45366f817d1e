/*
 * Static checks for form input: a digit-count test on raw strings, plus email and password checks
 * that also set or clear the error on a TextInputLayout. The layout checks return the same verdict
 * they display.
 */
package versionx.complaintEntry.Utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class Validations {

    public static boolean isNumberValid(String inputText, int size) {

        // The size is spliced into the pattern, so with size 10, 9876543210 passes while 98765 and
        // 98765x fail.
        String numberRegex = "^[0-9]{" + size + "}$";
        return Pattern.matches(numberRegex, inputText);
    }

    public static boolean CheckEmail(TextInputLayout textLayout, String email) {

        if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            textLayout.setError("Enter a valid e-mail address !");
            textLayout.setErrorEnabled(true);
            return false;
        }

        // Disabling the error hides any message left over from an earlier failed check.
        textLayout.setErrorEnabled(false);
        return true;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    public static boolean isValidPassword(TextInputLayout textLayout, String passwordStr) {
        String msg = "Enter a valid password!";

        // Length must exceed 4, so abcd fails and abcde passes; no other rule applies.
        boolean isValid = !TextUtils.isEmpty(passwordStr) && passwordStr.length() > 4;
        if (!isValid) {
            textLayout.setError(msg);
            textLayout.setErrorEnabled(true);
            return false;
        }

        textLayout.setErrorEnabled(false);
        return true;
    }

}
