/*
 * Reads the list of filenames and a start position from the intent. It builds a black ViewPager in
 * code, with no layout, and an inner adapter that creates one ImageView per page and loads that
 * page's photo with AQuery. The page view is also the adapter's key object: isViewFromObject
 * compares by identity, and destroyItem removes that same view from the pager.
 */
package com.drasario.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.drasario.WapoApplication;

import java.util.ArrayList;

/**
 * Shows the photos named in the photoFilenames extra full screen, one at a time, starting at the
 * position extra; swiping moves between them. Photos come from the storage host's large-photo
 * folder.
 */
public class FullScreenViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> photoFilenames = getIntent().getStringArrayListExtra("photoFilenames");
        // A missing extra becomes an empty list, so the pager just has no pages instead of failing
        // on a null count.
        if (photoFilenames == null) {
            photoFilenames = new ArrayList<String>();
        }
        int position = getIntent().getIntExtra("position", 0);

        ViewPager viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        // The adapter must be set before setCurrentItem. With 5 photos a position of 9 becomes
        // min(9, 4) = 4. With an empty list the inner min gives -1 and the outer max raises it to
        // 0.
        viewPager.setAdapter(new FullScreenImageAdapter(photoFilenames));
        // A position past the end (no match in the caller's list) shows the last photo.
        viewPager.setCurrentItem(Math.max(0, Math.min(position, photoFilenames.size() - 1)));
        setContentView(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume and pause hooks pass this screen's name to WapoApplication and are called in
        // pairs.
        WapoApplication.globalOnResume(getApplicationContext(), "FullScreenViewActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "FullScreenViewActivity");
    }

    private class FullScreenImageAdapter extends PagerAdapter {
        private final ArrayList<String> mPhotoFilenames;

        FullScreenImageAdapter(ArrayList<String> photoFilenames) {
            mPhotoFilenames = photoFilenames;
        }

        @Override
        public int getCount() {
            return mPhotoFilenames.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself, so identity equality is what matches a
            // page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullScreenViewActivity.this);
            // FIT_CENTER shows the whole photo, letterboxed on the black background, instead of
            // cropping it.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The host and folder are read from WapoApplication each time a page is created, so
            // later changes to them affect only pages created afterwards.
            String photoUrl = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + mPhotoFilenames.get(position);
            // Caches the image in memory and on file, applies no target width and no fallback
            // image, and fades in only images that came from the network.
            new AQuery(FullScreenViewActivity.this).id(imageView).image(photoUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
