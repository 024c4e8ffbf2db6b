/*
 * Gathers free-text comments, contact details and a user type from the form and sends them through
 * ScanSession, then reports the outcome in a dialog. A success dialog closes the activity when
 * dismissed, with the same transition the Back key uses. A failure dialog shows the error and
 * leaves the form open for another try.
 */
package ca.caltedor.meescan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import ca.caltedor.meescan.c84026941.R;

public class FeedbackActivity extends androidx.appcompat.app.AppCompatActivity {

    private EditText commentsField;
    private EditText contactField;
    private RadioGroup userTypeSelector;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Plays the stay and pop_down animations in place of the default exit transition.
        overridePendingTransition(R.anim.stay, R.anim.pop_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        commentsField = (EditText) findViewById(R.id.comments);
        contactField = (EditText) findViewById(R.id.contact);
        userTypeSelector = (RadioGroup) findViewById(R.id.user_type_selector);
    }

    public void onSubmit(View v) {
        String comments = commentsField.getText().toString();
        String contact = contactField.getText().toString();
        // The user type is the checked button's position in the group. With nothing checked the id
        // is -1, findViewById returns null, and indexOfChild gives -1.
        int radioButtonID = userTypeSelector.getCheckedRadioButtonId();
        int userType = userTypeSelector.indexOfChild(userTypeSelector.findViewById(radioButtonID));
        // Captured so the callback's dialogs use this activity as their context.
        final Context activity = this;
        ScanSession.getInstance().sendFeedback(comments, contact, userType, new ResultCallback() {
            @Override
            public void onResult(boolean success, String error) {
                androidx.appcompat.app.AlertDialog.Builder builder;
                if (success) {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_thank_you));
                    builder.setPositiveButton(R.string.error_ok, null);
                    // Fires however the dialog closes, whether by OK or by cancelling, so every
                    // way out of the success dialog finishes the activity.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.pop_down);
                        }
                    });
                } else {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_error));
                    builder.setMessage(error);
                    builder.setPositiveButton(R.string.error_ok, null);
                }
                builder.show();
            }
        });
    }

}
