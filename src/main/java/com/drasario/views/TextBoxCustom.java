/*
 * Compound view that inflates text_box_custom into itself as a horizontal, vertically centered
 * LinearLayout with a heading and a body. Heading and body text come either from constructor
 * arguments or from the tbcHeading and tbcText XML attributes. Constructor text is passed through
 * WapoApplication.appify and then Html.fromHtml, while setTextHeading and setTextBody set text as
 * given, without that processing. The body is drawn in a light typeface loaded from the assets.
 */
package com.drasario.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.WapoApplication;

public class TextBoxCustom extends LinearLayout
{
    private Context mContext;
    private TextView mTvHeading;
    public TextView mTvBody;

    public TextBoxCustom(Context context) {
        // Delegates to the attribute constructor with null attributes.
        this(context, null);
    }

    public void setTextHeading(CharSequence text) {
        // Sets only the text; a heading hidden at construction stays hidden.
        mTvHeading.setText(text);
    }

    public void setTextBody(CharSequence text) {
        mTvBody.setText(text);
    }


    public TextBoxCustom(Context context, String title, String body) {
        super(context);

        View viewer;

        mContext = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's views to this LinearLayout, so the
        // lookups below search inside it.
        viewer = inflater.inflate(R.layout.text_box_custom, this, true);

        String fontPath = "Roboto-Light.ttf";
        // The font is loaded from the assets on each construction.
        Typeface tfThin = Typeface.createFromAsset(mContext.getAssets(), fontPath);

        mTvHeading = (TextView) viewer.findViewById(R.id.tv_heading);
        mTvBody = (TextView) viewer.findViewById(R.id.tv_body);

        mTvBody.setTypeface(tfThin);

        // A null or empty title hides the heading and removes its padding, so the body sits alone
        // in the row.
        if (title == null || title.length() == 0) {
            mTvHeading.setVisibility(View.GONE);
            mTvHeading.setPadding(0, 0, 0, 0);
        }

        // The heading text is still set even when hidden.
        mTvHeading.setText(Html.fromHtml(WapoApplication.appify(context, title)));
        mTvBody.setText(Html.fromHtml(WapoApplication.appify(context, body)));
    }

    public TextBoxCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        // Heading and body are read from the OptionsTextBox styleable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OptionsTextBox, 0, 0);
        String title = typedArray.getString(R.styleable.OptionsTextBox_tbcHeading);
        String body = typedArray.getString(R.styleable.OptionsTextBox_tbcText);

        // The array is recycled once both strings are read; the later steps use only those
        // strings.
        typedArray.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        View viewer;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewer = inflater.inflate(R.layout.text_box_custom, this, true);

        String fontPath = "Roboto-Light.ttf";
        Typeface tfThin = Typeface.createFromAsset(mContext.getAssets(), fontPath);

        mTvHeading = (TextView) viewer.findViewById(R.id.tv_heading);
        mTvBody = (TextView) viewer.findViewById(R.id.tv_body);

        mTvBody.setTypeface(tfThin);

        if (title == null || title.length() == 0) {
            mTvHeading.setVisibility(View.GONE);
            mTvHeading.setPadding(0, 0, 0, 0);
        }

        mTvHeading.setText(Html.fromHtml(WapoApplication.appify(context, title)));
        mTvBody.setText(Html.fromHtml(WapoApplication.appify(context, body)));
    }
}
