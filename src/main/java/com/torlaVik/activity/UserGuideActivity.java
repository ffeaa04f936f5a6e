/*
 * Runs the first-launch guide: a ten-page ViewPager with a row of dots, Next and Skip buttons, and
 * a final hand-off to TabHostActivity that records the guide as seen in PrefManager. Page changes
 * redraw the dots and change the Next label. The activity also registers itself statically with
 * Session as the OnSipDialogShowService, so it can show or defer a SIP dialog while it is open.
 */
package com.torlaVik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlaVik.R;
import com.torlaVik.Util.PrefManager;
import com.torlaVik.Util.Session;
import com.torlaVik.interfaces.OnSipDialogShowService;

public class UserGuideActivity extends OrbisActivity implements OnSipDialogShowService {
    private Button btnSkip;
    private Button btnNext;
    private PrefManager prefManager;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private Session mSession;

    @Override
    void vibrate2() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms tap of feedback on Next.
        v.vibrate(50);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back goes to TabHostActivity with CLEAR_TOP but does not mark the first launch as done,
        // so the guide shows again next time.
        DashboardActivity.onbackPressForFingerPrint = true;
        Intent intent = new Intent(this, TabHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);
        // Once the guide has been completed, the activity goes straight to the home screen.
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            // Lets the layout draw behind the status bar, which changeStatusBarColor then makes
            // transparent.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        mSession = new Session(this);
        Session.setOnSipDialogShowService(this);
        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnSkip = findViewById(R.id.btn_skip);
        btnNext = findViewById(R.id.btn_next);
        // Pages appear in this array's order, so welcome_slide10 is shown ninth and welcome_slide9
        // last.
        layouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide4,
                R.layout.welcome_slide5,
                R.layout.welcome_slide6,
                R.layout.welcome_slide7,
                R.layout.welcome_slide8,
                R.layout.welcome_slide10,
                R.layout.welcome_slide9
        };
        addBottomDots(0);
        changeStatusBarColor();
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeScreen();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate2();
                // On the last page (index 9), current is 10, which equals layouts.length, so Next
                // finishes the guide.
                int current = getItem(+1);
                if (current < layouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    launchHomeScreen();
                }
            }
        });
    }

    private void launchHomeScreen() {
        // Cleared before leaving, so onCreate skips the guide on every later launch.
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(UserGuideActivity.this, TabHostActivity.class));
        finish();
        DashboardActivity.onbackPressForFingerPrint = true;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            // The last page shows the "start" label; Skip is hidden from the first page change on
            // and does not come back.
            if (position == layouts.length - 1) {
                btnNext.setText(getString(R.string.start));
            } else {
                btnNext.setText(getString(R.string.next_g));
            }
            btnSkip.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Rebuilds all dots on each call, coloured with colorsInactive[currentPage], then recolours
     * the current one. For example, on page 3 every dot uses colorsInactive[3] and dot 3 uses
     * colorsActive[3]. Both colour arrays need an entry for each page.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Each page's inflated view is also its key object, so isViewFromObject compares by identity
     * and destroyItem removes that same view.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void showDialogView() {
        // In the background, the app is brought to the front and SIPDIALOG is stored as "1" with a
        // synchronous commit; in the foreground, the dialog shows right away.
        if (isAppIsInBackground(this)) {
            bringAppToFront("com.orbisalertNew", this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {
            showDialogForSip(this);
        }
    }
}
