/*
 * Final screen of a session. It shows a title containing the app label and, when the launching
 * intent carried an email extra, a receipt line naming that address. A checkmark pops in with a
 * bouncing scale each time the activity starts. Tapping a rating (1, 3 or 5) submits it to
 * ScanSession and returns to OpeningActivity; closing returns there without a rating. If the
 * activity comes back after being stopped, it sends the user straight to OpeningActivity with no
 * transition.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84026941.R;

public class RatingActivity extends AppCompatActivity {
    /**
     * Only values 1 to 5 are submitted; onClose passes 0, which fails the range check, so nothing
     * is sent. FLAG_ACTIVITY_CLEAR_TOP reuses an existing OpeningActivity in the task and finishes
     * every activity above it, including this one. The no_animation extra is set to true for the
     * opening screen to read.
     */
    private void returnToOpening(int rating) {
        if (rating >= 1 && rating <= 5)
            ScanSession.getInstance().submitRating(rating, null);

        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    public void onClose(View view) {
        returnToOpening(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rating);

        String ratingTitle = getString(R.string.rating_title, MeescanApplication.getAppLabel());
        ((TextView) findViewById(R.id.rating_title)).setText(ratingTitle);

        TextView emailView = (TextView)findViewById(R.id.rating_email);
        String email = getIntent().getStringExtra("ca.caltedor.meescan.rating.email");
        // Without an email extra the receipt line is set to GONE, so it also gives up its layout
        // space.
        if (email == null)
            emailView.setVisibility(View.GONE);
        else {
            emailView.setText(getString(R.string.rating_receipt, email));
            emailView.setVisibility(View.VISIBLE);
        }
    }

    public void onRating1(View view) {
        returnToOpening(1);
    }

    public void onRating3(View view) {
        returnToOpening(3);
    }

    public void onRating5(View view) {
        returnToOpening(5);
    }

    /**
     * onRestart runs when the activity becomes visible again after being stopped, so a return to
     * this screen leads straight to the opening screen; overridePendingTransition(0, 0) suppresses
     * the transition animation.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Grows from zero to full size around the view's centre (0.5 relative to itself) over 1000
        // ms with a bounce. Because this runs in onStart, the animation replays every time the
        // screen becomes visible.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(this, android.R.anim.bounce_interpolator);
        scaleAnimation.setDuration(1000);

        ImageView checkmark = (ImageView)findViewById(R.id.rating_checkmark);
        checkmark.startAnimation(scaleAnimation);
    }
}
