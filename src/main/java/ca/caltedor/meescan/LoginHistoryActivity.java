/*
 * Lists login history and hands the tapped row's id back to the caller as the activity result.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84026941.R;

public class LoginHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title bar is removed
        // first.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_history);
        LoginHistoryAdapter adapter = new LoginHistoryAdapter(this);
        ListView listView = findViewById(R.id.login_history_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getWindow().setBackgroundDrawableResource(R.color.colorOpeningDialogBackground);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent data = new Intent();
        data.putExtra("ca.caltedor.meescan.login_history_result", id);
        setResult(RESULT_OK, data);
        finish();
    }
}
