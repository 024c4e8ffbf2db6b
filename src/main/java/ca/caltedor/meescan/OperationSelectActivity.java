/*
 * Lets the user choose between checking items out and returning them. Each button sets the shared
 * ScanSession's itemReturn flag, false for checkout and true for return, and then opens
 * MainActivity with a flip transition. The flag is written before goToMain runs, so the next
 * screen already sees the chosen mode.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84026941.R;

public class OperationSelectActivity extends AppCompatActivity {
    private ImageButton checkoutButton;
    private ImageButton returnButton;

    private View contentView;

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Called right after startActivity so the flip animations replace the default transition
        // for this switch.
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    public void onCheckoutButton(View view) {
        ScanSession.getInstance().itemReturn = false;

        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_select_operation);

        checkoutButton = (ImageButton)findViewById(R.id.button_checkout);
        returnButton = (ImageButton)findViewById(R.id.button_return);

        contentView = findViewById(R.id.content);

    }

    public void onReturnButton(View view) {
        ScanSession.getInstance().itemReturn = true;

        goToMain();
    }
}
