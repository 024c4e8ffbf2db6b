/*
 * An EditText that sees Back before the input method does; when the key is released it drops focus
 * and hides itself, and the event still goes on to normal handling.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class AutohideEditText extends EditText {
    public AutohideEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int code, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                clearFocus();
                setVisibility(View.INVISIBLE);
            }
        }
        return super.onKeyPreIme(code, event);
    }
}
