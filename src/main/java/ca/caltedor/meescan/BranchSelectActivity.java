/*
 * Lists the session's library branches for the user to pick, then opens LoginActivity for the
 * chosen one. onCreate builds the list, filtering it by location fix when the session enforces
 * location. It also marks the branch already stored in the session and hands the list to
 * BranchAdapter. Each row shows the branch's name, phone and address. It starts a MapImageLoader
 * that fetches a static map image in the background, rounds its corners and shows it only if the
 * row still wants that image.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.caltedor.meescan.c84026941.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class BranchSelectActivity extends androidx.appcompat.app.AppCompatActivity {
    private BranchAdapter adapter;
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_select);
        ListView list = findViewById(R.id.list);
        ArrayList<LibraryInfo> branchList;
        // With location enforced, a branch is listed only when fixDistance and fixAccuracy are set,
        // radius is positive, and fixDistance <= fixAccuracy + radius. For example, fixDistance 5,
        // fixAccuracy 3 and radius 2 is listed.
        if (ScanSession.getInstance().enforceLocation) {
            branchList = new ArrayList<>();
            for (LibraryInfo info: ScanSession.getInstance().branches) {
                if (info.fixDistance != null && info.fixAccuracy != null && info.radius > 0
                        && info.fixDistance <= info.fixAccuracy + info.radius)
                    branchList.add(info);
            }
        } else {
            // Without enforcement the session's own list is used directly, unfiltered.
            branchList = ScanSession.getInstance().branches;
        }
        adapter = new BranchAdapter(this, branchList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the branch code in the session, then starts LoginActivity; finish is not
                // called, so this list stays on the back stack.
                LibraryInfo branchInfo = adapter.getItem(position);
                if (branchInfo != null) {
                    ScanSession.getInstance().selectBranch(branchInfo.code);
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Restore session if necessary
        String branchCode = ScanSession.getInstance().getBranchCode();
        // Checks the row whose code equals the session's branch; with no match, or a null branch
        // code, no row is checked.
        for (int i = 0; i < branchList.size(); i++) {
            if (branchList.get(i).code.equals(branchCode)) {
                list.setItemChecked(i, true);
                break;
            }
        }
    }

    /**
     * Fills rows from the list passed in, the same list the ArrayAdapter holds, so positions match
     * getItem.
     */
    private class BranchAdapter extends ArrayAdapter<LibraryInfo> {
        private final ArrayList<LibraryInfo> branches;
        private final Context context;

        public BranchAdapter(Context context, ArrayList<LibraryInfo> branches) {
            super(context, R.layout.branch_list_item, branches);
            this.branches = branches;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when convertView is null.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.branch_list_item, parent, false);
            }
            LibraryInfo branch = branches.get(position);
            if (branch != null) {
                ((TextView)rowView.findViewById(R.id.name)).setText(branch.getDisplayName());
                ((TextView)rowView.findViewById(R.id.barcode)).setText(branch.getPhoneNumber());
                ((TextView)rowView.findViewById(R.id.address)).setText(branch.getAddress());
                ImageView mapImage = rowView.findViewById(R.id.map);
                // A recycled row may still show an earlier branch's map, so the image is hidden
                // and its tag cleared first. The tag check in onPostExecute then ignores a load
                // started for that row's previous branch.
                mapImage.setVisibility(View.INVISIBLE);
                mapImage.setTag(null);
                // A zero latitude or longitude is taken as no location, and the row keeps no map.
                if (branch.longitude == 0.0 || branch.latitude == 0.0) return rowView;
                // Requests a 200 by 200 PNG roadmap centred on the branch, at scale 2, which asks
                // for twice the pixels in each direction.
                String urlString = "https://maps.google.com/maps/api/staticmap?center=" + String.valueOf(branch.latitude) + "," + String.valueOf(branch.longitude); // Map center
                urlString += "&zoom=15"; // Map zoom
                urlString += "&size=200x200"; // Map size
                urlString += "&format=png"; // Image format (PNG)
                urlString += "&maptype=roadmap"; // Map type (roads)
                urlString += "&scale=2"; // Retina map
                try {
                    // The key comes from the app's manifest metadata; a null result leaves the row
                    // without a map. A missing metadata bundle throws NullPointerException, which
                    // the catch below absorbs with the map still hidden.
                    PackageManager packageManager = getPackageManager();
                    ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    String key = MeescanApplication.decrypt(info.metaData.getString("static_maps_ak_e"));
                    if (key == null) return rowView;
                    urlString += "&key=" + key;
                    // Downloads the map off the main thread. The row's tag names the latest
                    // download, so a slow one for a branch the row no longer shows is dropped.
                    MapImageLoader loader = new MapImageLoader(mapImage);
                    mapImage.setTag(loader);
                    loader.execute(urlString);
                } catch (PackageManager.NameNotFoundException | NullPointerException e) { }
            }
            return rowView;
        }
    }

    /**
     * Loads one map image for one ImageView; a fresh loader is made on each row binding because an
     * AsyncTask runs only once.
     */
    private class MapImageLoader extends AsyncTask<String, Void, Bitmap>
    {
        final ImageView imageView;

        public MapImageLoader(ImageView imageView)
        {
            this.imageView = imageView;
        }

        /**
         * Draws a white rounded rectangle with corner radii a fifth of width and height, then
         * paints the source with SRC_IN so only pixels inside the shape remain. A 400 by 400
         * bitmap gets 80-pixel corners.
         */
        private Bitmap roundCorners(Bitmap source) {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            final RectF rectF = new RectF(rect);
            float roundPx = rectF.width() / 5;
            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas so the cut-off corners stay clear.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rectF, roundPx, rectF.height() / 5, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
            return output;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String mapUrl = urls[0];
            Bitmap mapImage = null;
            // Any network or decode failure leaves the result null, and the map stays hidden.
            try (InputStream in = new BufferedInputStream(new URL(mapUrl).openConnection().getInputStream())) {
                mapImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mapImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; the tag comparison drops a result whose row has since been
            // rebound to another branch or to no map.
            if (result != null && imageView.getTag() == this) {
                imageView.setImageBitmap(roundCorners(result));
                imageView.setVisibility(View.VISIBLE);
            }
        }

    }

}
