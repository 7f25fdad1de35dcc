/*
 * A compound row view for an analysis result. It inflates a card layout with a title, an icon, a
 * content line, a secondary title and a button. The initial values come from XML attributes read
 * in the two-argument constructor. Later text changes go through setContentText and
 * setSecondTitle. Button taps are forwarded to an OnBtnClickListener together with this view's id,
 * so one listener can serve several rows.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class AnalysisResultItemView extends LinearLayout {

    private Drawable icon;
    private String title;
    private String buttonText;

    private TextView primaryTitleView;
    private TextView secondaryTitleView;

    private ImageView iconView;
    private Button button;

    /**
     * Must be set before the button is tapped: the click handler calls it with no null check.
     */
    public OnBtnClickListener onBtnClickListener;
    private TextView spaceView;
    private TextView itemContentView;
    private String content;

    public AnalysisResultItemView(Context context) {
        super(context);
    }

    /**
     * Attributes are read by position in the styleable array (0 button text, 1 content, 2 icon, 3
     * title). Reordering the styleable entries changes which value lands in which field. The
     * layout is inflated only after recycle, using the fields just read.
     */
    public AnalysisResultItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.analysisResultItemView, 0, 0);
        title = ta.getString(3);
        icon = ta.getDrawable(2);
        content=ta.getString(1);
        buttonText = ta.getString(0);
        ta.recycle();
        initViews();
    }

    public AnalysisResultItemView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        inflate(getContext(), R.layout.card_disk_clean_result, this);
        primaryTitleView = findViewById(R.id.primaryTitle);
        secondaryTitleView = findViewById(R.id.secondaryTitle);
        spaceView = findViewById(R.id.tv_space);
        itemContentView=findViewById(R.id.tvItemContent);
        iconView = findViewById(R.id.vIcon);
        button = findViewById(R.id.btn);
        primaryTitleView.setText(title);
        button.setText(buttonText);
        itemContentView.setText(content);
        iconView.setImageDrawable(icon);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes getId(), the view's own id from the layout, so the listener can tell
                // which row was pressed.
                onBtnClickListener.onButtonClick(getId());
            }
        });
    }

    public void setContentText(String content){
        itemContentView.setText(content);
    }

    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }

    /**
     * The same text is written to both the secondary title and the tv_space view.
     */
    public void setSecondTitle(String secondTitle) {
        secondaryTitleView.setText(secondTitle);
        spaceView.setText(secondTitle);
    }

    public interface OnBtnClickListener {
        void onButtonClick(int id);
    }
}
