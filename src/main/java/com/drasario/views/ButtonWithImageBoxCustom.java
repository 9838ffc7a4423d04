package com.drasario.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasario.R;

/**
 * A horizontal button made of a title and an image, inflated from
 * button_with_image_box_custom.
 */
public class ButtonWithImageBoxCustom extends LinearLayout {

    private Context mContext;

    private RelativeLayout mRlButton;
    private TextView mTvTitle;
    private ImageView mIvImage;



    public ButtonWithImageBoxCustom(Context context) {
        // With null attrs, the styled attributes yield only their defaults: no title, the search
        // icon and a 5 px image.
        this(context,null);
    }

    /**
     * Constructor used when inflating from XML. The title, image resource and
     * image size are read from the OptionsButtonWithImage attributes, with
     * defaults used where they are missing.
     *
     * @param context
     * @param attrs
     */
    public ButtonWithImageBoxCustom(Context context,AttributeSet attrs) {
        // The title, image and size come from the OptionsButtonWithImage attributes.
        super(context,attrs);
        mContext = context;



        // attrs contains the raw values for the XML attributes
        // that were specified in the layout, which don't include
        // attributes set by styles or themes, and which may have
        // unresolved references. Call obtainStyledAttributes()
        // to get the final values for each attribute.
        //
        // This call uses R.styleable.OptionsButtonWithImage, which is an array of
        // the custom attributes that were declared in attrs.xml.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.OptionsButtonWithImage,
                0, 0);

        // Retrieve the values from the TypedArray and store into
        // fields of this class.
        //
        // Indices: 0 title, 1 image resource, 2 image height, 3 image width.

        CharSequence title = a.getText(R.styleable.OptionsButtonWithImage_bwibcCaption);
        // These defaults apply when the attribute is absent from the layout.
        int image = a.getResourceId(R.styleable.OptionsButtonWithImage_bwibcImage, R.drawable.ic_wapo_action_search);
        // getDimension returns pixels, and the default of 5 is raw pixels, not dp.
        float imageHeight = a.getDimension(R.styleable.OptionsButtonWithImage_bwibcImageHeight, 5);
        float imageWidth = a.getDimension(R.styleable.OptionsButtonWithImage_bwibcImageWidth, 5);


        // TypedArray objects are shared and must be recycled.
        a.recycle();


        // Set the orientation to horizontal and center it vertically
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflate the button layout as a child of this view
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view, so v and this share the inflated
        // children.
        View v = li.inflate(R.layout.button_with_image_box_custom, this,true);

        mRlButton           = (RelativeLayout) v.findViewById(R.id.rl_button);
        mTvTitle            = (TextView) v.findViewById(R.id.btn_title);
        mIvImage            = (ImageView) v.findViewById(R.id.ib_image);


        mTvTitle.setText(title);
        mIvImage.setImageResource(image);
        // The image has to exist first, because setImageHeight and setImageWidth edit the layout
        // params it got from inflation.
        setImageHeight(imageHeight);
        setImageWidth(imageWidth);
    }


    /**
     * For building the button in code. height and width are in pixels and go through the same
     * setters as the XML values.
     */
    public ButtonWithImageBoxCustom(Context context, CharSequence title, int image, float height, float width) {
        super(context);
        mContext = context;

        // Set the orientation to horizontal and center it vertically
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflate the button layout as a child of this view
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.button_with_image_box_custom, this,true);

        mRlButton                    = (RelativeLayout) v.findViewById(R.id.rl_button);
        mTvTitle                     = (TextView) v.findViewById(R.id.btn_title);
        mIvImage                     = (ImageView) v.findViewById(R.id.ib_image);

        mTvTitle.setText(title);
        mIvImage.setImageResource(image);
        setImageHeight(height);
        setImageWidth(width);

    }

    public void setImageHeight(float height){
        ViewGroup.LayoutParams params = mIvImage.getLayoutParams();
        // Truncates toward zero, so 24.7f becomes 24 px. -1 and -2 map to MATCH_PARENT and
        // WRAP_CONTENT.
        params.height = (int) height;
        // Assigning the params back requests a new layout. Changing the object alone would not
        // resize the image.
        mIvImage.setLayoutParams(params);
    }


    public void setImageWidth(float width){
        ViewGroup.LayoutParams params = mIvImage.getLayoutParams();
        params.width = (int) width;
        mIvImage.setLayoutParams(params);
    }

    public void setTitle(String txt){
        // The title is parsed as HTML here, so "<b>Go</b>" shows bold. The constructors set the
        // text as given.
        mTvTitle.setText(Html.fromHtml(txt));
    }

    public void setImage(int img){
        mIvImage.setImageResource(img);
    }

    public TextView getTitle(){
        return mTvTitle;
    }

    public ImageView getImage(){
        return mIvImage;
    }

    public RelativeLayout getButton() {
        return mRlButton;
    }
}
