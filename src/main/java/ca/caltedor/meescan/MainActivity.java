/*
 * Hosts the post-login tabs in a ViewPager joined to a TabLayout, with the tab order built at
 * runtime: checkout, curbside if the branch offers it, account, library if a URL exists, then
 * settings. The index fields hold those positions and drive the inner adapter, while getFragment
 * finds created fragments again by the tag FragmentPagerAdapter assigns. Item scans go to
 * ScannerActivity with request 1; the checkout fragment verifies each barcode and a successful
 * multi-scan restarts the scanner. Lifecycle hooks refresh badges, tell curbside fragments when
 * they are shown or hidden, and send the user back to OpeningActivity when no items are held.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.caltedor.meescan.c84026941.R;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, CheckoutFragment.CountListener {

    private TabLayout tabLayout;

    /**
     * Tab positions set in onCreate, with -1 for a tab not shown; with no curbside and no library
     * URL, checkout is 0, account 1 and settings 2.
     */
    private int checkoutIndex = -1;
    private int curbsideIndex = -1;
    private int accountIndex = -1;
    private int libraryIndex = -1;
    private int settingsIndex = -1;
    private final int homeIndex = 1;

    private View checkoutTab;
    private View curbsideTab;
    private View accountTab;
    private View settingsTab;
    private View libraryTab;
    private PorterDuffColorFilter selectedFilter;
    private PorterDuffColorFilter unselectedFilter;

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Set when the scanner is launched so the next onRestart skips its empty-cart redirect once.
     */
    private boolean returningFromScanner = false;

    /**
     * Time (elapsedRealtime) and barcode of the last scan, passed to the next scanner launch.
     */
    private long lastScanTime = 0;
    private String lastScanBarcode = null;

    /**
     * Stays -1 until the first page selection, so visibility notifications do nothing before then.
     */
    private int currentTab = -1;

    /**
     * On a real change, the old tab is told it is being left before currentTab moves, then the new
     * tab is told it arrived; notifyFragmentVisibility reads currentTab, so this order matters.
     */
    private void updateCurrentTab(int tabIndex) {

        if (currentTab != tabIndex) {

            notifyFragmentVisibility(true);
            currentTab = tabIndex;
            notifyFragmentVisibility(false);
        }
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter uses, "android:switcher:<pager id>:<position>"; the
     * result is null when that page has not been created yet.
     */
    private Fragment getFragment(int index) {

        String tag = "android:switcher:" + viewPager.getId() + ":" + index;
        return getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Does nothing before a tab is selected; only fragments implementing CurbsidePickupCallback
     * react.
     */
    private void notifyFragmentVisibility(boolean leaving) {

        if (currentTab >= 0) {

            Fragment fragment = getFragment(currentTab);

            // Leaving stops refresh, and arriving asks for a pending-request refresh.
            if (fragment instanceof CurbsidePickupCallback) {

                if (leaving) {

                    ((CurbsidePickupCallback) fragment).stopRefresh();

                } else {

                    ((CurbsidePickupCallback) fragment).onRequestPending();
                }
            }
        }
    }

    /**
     * Passes the item code settings; multi-scan is always offered, and multiScan says whether this
     * launch starts in that mode. Last-scan extras are only added after a first scan.
     */
    private void startScanner(final Boolean multiScan) {

        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("ca.caltedor.meescan.scanner.pattern", ScanSession.getInstance().getItemCodePattern());
        intent.putExtra("ca.caltedor.meescan.scanner.template", ScanSession.getInstance().getItemCodeTemplate());
        intent.putExtra("ca.caltedor.meescan.scanner.config", ScanSession.getInstance().getItemCodeScannerConfig());
        intent.putExtra("ca.caltedor.meescan.scanner.scan_only", ScanSession.getInstance().isItemCodeScanOnly());
        intent.putExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", true);
        intent.putExtra("ca.caltedor.meescan.scanner.multi_scan", multiScan);

        if (lastScanBarcode != null) {

            intent.putExtra("ca.caltedor.meescan.scanner.last_scan_barcode", lastScanBarcode);
            intent.putExtra("ca.caltedor.meescan.scanner.last_scan_time", lastScanTime);
        }

        returningFromScanner = true;
        startActivityForResult(intent, 1);
    }

    public void openRating(String email) {

        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("ca.caltedor.meescan.rating.email", email);
        startActivity(intent);
    }

    public void selectTab(int index) {

        viewPager.setCurrentItem(index);
    }

    public void updateAccountBadge() {

        if (accountTab != null) {

            TextView badge = accountTab.findViewById(R.id.badge);
            // The badge shows when payments are available and anything but zero is owed, negative
            // amounts included.
            badge.setVisibility((PaymentHelper.isAvailable() && ScanSession.getInstance().amountOwing != 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While position 0, which is always checkout, is selected, every touch on the screen is first
     * handed to the checkout fragment and then dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (tabLayout.getSelectedTabPosition() == 0) {

            CheckoutFragment fragment = (CheckoutFragment) getFragment(0);

            if (fragment != null) {

                fragment.handleTouch(ev);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A pickupStatus of 0, 1 or 2 shows the badge; any other value hides it while keeping its
     * space.
     */
    public void updateCurbsideBadge() {

        if (curbsideTab != null) {

            TextView badge = curbsideTab.findViewById(R.id.badge);

            switch (ScanSession.getInstance().pickupStatus) {

                case 0:
                case 1:
                case 2:
                    break;

                default:
                    badge.setVisibility(View.INVISIBLE);
                    return;
            }

            badge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates visibility notifications, then tints the selected tab's icon and title with the
     * accent color and every other tab with the plain tab color; tabs without a custom view are
     * skipped.
     */
    @Override
    public void onPageSelected(int position) {

        updateCurrentTab(position);

        for (int i = 0; i < tabLayout.getTabCount(); ++i) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {

                View tabView = tab.getCustomView();

                if (tabView != null) {

                    ImageView icon = tabView.findViewById(R.id.icon);
                    TextView title = tabView.findViewById(R.id.title);

                    icon.getDrawable().setColorFilter((i == position) ? this.selectedFilter : this.unselectedFilter);
                    title.setTextColor(ContextCompat.getColor(this, (i == position) ? R.color.colorAccentTab : R.color.colorTextTab));
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Records the scan before verification; if the checkout fragment accepts the barcode and
        // the scanner reported multi-scan, the scanner reopens in multi-scan mode.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            final String barcode = intent.getStringExtra("ca.caltedor.meescan.barcode");
            final boolean multiScan = intent.getBooleanExtra("ca.caltedor.meescan.multi_scan", false);
            CheckoutFragment fragment = (CheckoutFragment) getFragment(0);
            lastScanTime = SystemClock.elapsedRealtime();
            lastScanBarcode = barcode;

            if (fragment != null) {

                fragment.verify(barcode, new BoolCallback() {

                    @Override
                    public void onResult(boolean result) {

                        if(result && multiScan){

                            startScanner(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * On the library tab a back press moves through the web view history and never leaves the
     * screen. Otherwise it returns to OpeningActivity only when no items are held; with items,
     * back does nothing.
     */
    @Override
    public void onBackPressed() {

        if (ScanSession.getInstance().getMyLibraryUrl() != null && viewPager.getCurrentItem() == libraryIndex) {

            WebView webview = findViewById(R.id.web_view);

            if (webview != null) {

                if (webview.canGoBack()) {

                    webview.goBack();
                }

                return;
            }
        }

        if (ScanSession.getInstance().items.count() == 0) {

            Intent intent = new Intent(this, OpeningActivity.class);
            // CLEAR_TOP brings back the OpeningActivity already in the stack and removes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // count hands out consecutive positions in the fixed tab order, skipping tabs that are
        // turned off.
        int count = 0;

        checkoutIndex = count++;

        if (ScanSession.getInstance().findSelectedBranch().curbsidePickup) {

            curbsideIndex = count++;

        } else {

            curbsideIndex = -1;
        }

        accountIndex = count++;

        if (ScanSession.getInstance().getMyLibraryUrl() != null) {

            libraryIndex = count++;

        } else {

            libraryIndex = -1;
        }

        settingsIndex = count++;

        // The adapter reads the index fields, so they must be set before setAdapter.
        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(this.viewPager);

        this.selectedFilter = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorAccentTab), PorterDuff.Mode.SRC_IN);
        this.unselectedFilter = new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorTextTab), PorterDuff.Mode.SRC_IN);

        // All five tab views are inflated, but only those whose index is non-negative are attached
        // below.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkoutTab = inflater.inflate(R.layout.tab_checkout, tabLayout, false);
        curbsideTab = inflater.inflate(R.layout.tab_curbside_pickup, tabLayout, false);
        accountTab = inflater.inflate(R.layout.tab_account, tabLayout, false);
        settingsTab = inflater.inflate(R.layout.tab_settings, tabLayout, false);
        libraryTab = inflater.inflate(R.layout.tab_my_library, tabLayout, false);

        String libraryIcon = ScanSession.getInstance().getMyLibraryIcon();

        if (libraryIcon != null) {

            Context context = MeescanApplication.getContext();
            // Looks up a drawable named my_library_<icon>, such as my_library_book for "book"; an
            // id of 0 means no match and the default icon stays.
            int id = context.getResources().getIdentifier("my_library_" + libraryIcon, "drawable", context.getPackageName());

            if (id != 0) {

                ImageView imageView = libraryTab.findViewById(R.id.icon);
                imageView.setImageResource(id);
            }
        }

        if (ScanSession.getInstance().itemReturn) {

            TextView textView = checkoutTab.findViewById(R.id.title);
            textView.setText(R.string.tab_return);
        }

        String labelText = ScanSession.getInstance().getLocalizedText("my_library_label");

        if (labelText != null) {

            TextView textView = libraryTab.findViewById(R.id.title);
            textView.setText(labelText.toUpperCase());
        }

        // Custom views go on after setupWithViewPager, because that call creates the tabs from the
        // adapter.
        if (checkoutIndex >= 0) {

            TabLayout.Tab tab = tabLayout.getTabAt(checkoutIndex);

            if (tab != null) {

                tab.setCustomView(checkoutTab);
            }
        }

        if (curbsideIndex >= 0) {

            TabLayout.Tab tab = tabLayout.getTabAt(curbsideIndex);

            if (tab != null) {

                tab.setCustomView(curbsideTab);
            }
        }

        if (accountIndex >= 0) {

            TabLayout.Tab tab = tabLayout.getTabAt(accountIndex);

            if (tab != null) {

                tab.setCustomView(accountTab);
            }
        }

        if (libraryIndex >= 0) {

            TabLayout.Tab tab = tabLayout.getTabAt(libraryIndex);

            if (tab != null) {

                tab.setCustomView(libraryTab);
            }
        }

        if (settingsIndex >= 0) {

            TabLayout.Tab tab = tabLayout.getTabAt(settingsIndex);

            if (tab != null) {

                tab.setCustomView(settingsTab);
            }
        }

        // Applies the tint to the starting tab and sets currentTab for the first time.
        onPageSelected(tabLayout.getSelectedTabPosition());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window w = getWindow();
            // From Lollipop on, content is laid out behind the status bar.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public void onFabClick(View view) {

        if (view.getId() == R.id.fab) {

            // The floating button starts a single scan, not multi-scan.
            startScanner(false);
        }
    }

    public void onFinishClick(View view) {

        CheckoutFragment fragment = (CheckoutFragment) getFragment(0);

        if (fragment != null) {

            fragment.showPrintDialog();
        }
    }

    /**
     * Returns to the existing OpeningActivity with a flip animation.
     */
    public void onOffsiteRetryLocation(View view) {

        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Paired with onResume: pausing tells the visible curbside fragment it is being left, and
        // resuming tells it it is shown again.
        notifyFragmentVisibility(true);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        updateAccountBadge();
        updateAccountBadge();

        // Coming back from the scanner only clears the flag; any other restart with no items
        // returns to OpeningActivity without animation.
        if (returningFromScanner) {

            returningFromScanner = false;

        } else if (ScanSession.getInstance().items.count() == 0) {

            Intent intent = new Intent(this, OpeningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
            startActivity(intent);
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        notifyFragmentVisibility(false);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Badges are refreshed each time the activity becomes visible, since the session may have
        // changed while it was hidden.
        onCountChanged(ScanSession.getInstance().items.count());
        updateAccountBadge();
        updateCurbsideBadge();
    }

    @Override
    public void onCountChanged(int newCount) {

        if (checkoutTab != null) {

            TextView badge = checkoutTab.findViewById(R.id.badge);

            // Zero or negative counts hide the badge; above 99 it shows "+", so 120 items show "+"
            // while 42 shows "42". The checkout fragment view is refreshed either way.
            if (newCount <= 0) {

                badge.setVisibility(View.GONE);

            } else {

                badge.setVisibility(View.VISIBLE);
                badge.setText((newCount > 99) ? "+" : String.valueOf(newCount));
            }
        }

        CheckoutFragment fragment = (CheckoutFragment) getFragment(checkoutIndex);
        if (fragment != null) {

            fragment.updateView();
        }
    }

    /**
     * Maps positions to fragments through the index fields; a position matching none yields null.
     * getCount counts the non-negative indices, matching the count reached in onCreate.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == checkoutIndex) return new CheckoutFragment();
            if (position == curbsideIndex) return new CurbsidePickupFragment();
            if (position == accountIndex) return new AccountFragment();
            if (position == libraryIndex) return new MyLibraryFragment();
            if (position == settingsIndex) return new SettingsFragment();

            return null;
        }

        @Override
        public int getCount() {

            int count = 0;

            if (checkoutIndex >= 0) {

                ++count;
            }

            if (curbsideIndex >= 0) {

                ++count;
            }

            if (accountIndex >= 0) {

                ++count;
            }

            if (libraryIndex >= 0) {

                ++count;
            }

            if (settingsIndex >= 0) {

                ++count;
            }

            return count;
        }
    }
}
