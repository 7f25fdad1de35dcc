/*
 * Supplies a numeric keypad for password entry as RecyclerView items: eleven key cells from the
 * keys list, followed by one delete cell built in code. Key cells report their digit through
 * KeyListener.onKeyClick when a touch is released, and the delete cell calls onDeleteClick when
 * clicked. Both check the listener and the enabled flag at the moment of input, so setEnabled and
 * setListener take effect without rebinding.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.ralrilor.app.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class PwdKeyboardViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * number is the digit that is shown and reported. A negative number marks a blank cell that
     * shows nothing and reports nothing.
     */
    private class KeyItem {
        private int number;
        private String letters;
        
        public KeyItem(int number, String letters) {
            this.number = number;
            this.letters = letters;
        }
    }
    
    private final Context context;
    private final LayoutInflater inflater;
    private final List<KeyItem> keys;
    
    private KeyListener listener;
    /**
     * While false, neither key nor delete input reaches the listener, but the cells still show the
     * pressed background.
     */
    private boolean enabled = true;
    
    public interface KeyListener {
        void onKeyClick(String key);
        void onDeleteClick();
    }
    
    public void setListener(KeyListener listener) {
        this.listener = listener;
    }
    
    public PwdKeyboardViewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        keys = new ArrayList<>();
        // 添加数字键1-9、一个空白键和数字键0
        keys.add(new KeyItem(1, ""));
        keys.add(new KeyItem(2, "ABC"));
        keys.add(new KeyItem(3, "DEF"));
        keys.add(new KeyItem(4, "GHI"));
        keys.add(new KeyItem(5, "JKL"));
        keys.add(new KeyItem(6, "MNO"));
        keys.add(new KeyItem(7, "PQRS"));
        keys.add(new KeyItem(8, "TUV"));
        keys.add(new KeyItem(9, "WXYZ"));
        // The -1 entry is the blank cell at index 9, so 0 sits at index 10.
        keys.add(new KeyItem(-1, ""));
        keys.add(new KeyItem(0, ""));
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getItemCount() {
        // One extra position after the keys holds the delete cell: 11 keys give 12 items, at
        // positions 0 to 11.
        return keys.size() + 1;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Only position keys.size(), which is 11, gets type 1. Every other position uses the
        // inflated key layout.
        return position == keys.size() ? 1 : 0; 
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The delete holder is not a KeyViewHolder, so keys.get is never called for position 11,
        // which would be out of range.
        if (viewHolder instanceof KeyViewHolder)
            ((KeyViewHolder) viewHolder).bind(keys.get(position));
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 builds the delete cell without an XML layout: a centered vertical LinearLayout
        // holding the 22 by 16 dp icon.
        if (viewType == 1) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.keyboardview_delete_icon);
            
            // 设置ImageView居中
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    ConvertUtils.dp2px(22),
                    ConvertUtils.dp2px(16)
            );
            imageParams.gravity = Gravity.CENTER;
            layout.addView(imageView, imageParams);

            // 设置整个布局参数
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layout.setLayoutParams(layoutParams);

            // Reads the adapter's listener field at click time, so a listener set after the cell
            // was created still receives deletes.
            layout.setOnClickListener(v -> {
                if (listener != null && enabled) listener.onDeleteClick();
            });
            return new RecyclerView.ViewHolder(layout) {
            };
        }

        View view = inflater.inflate(R.layout.item_keyboardview, parent, false);
        return new KeyViewHolder(view);
    }
    
    private class KeyViewHolder extends RecyclerView.ViewHolder {
        private final TextView numberText;
        private final TextView letterText;
        private final LinearLayout content;
        
        public KeyViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tv_num);
            letterText = itemView.findViewById(R.id.tv_code);
            content = itemView.findViewById(R.id.ll_content);
        }
        
        public void bind(KeyItem item) {
            // Example: the item for 2 shows "2" over "ABC", and the item for -1 clears both texts.
            if (item.number >= 0) {
                // 有数字的普通按键
                numberText.setText(item.number + "");
                letterText.setText(item.letters);
                content.setBackgroundColor(Color.WHITE);
            } else {
                // 空白按键
                numberText.setText("");
                letterText.setText("");
                content.setBackgroundColor(Color.WHITE);
            }

            // The touch listener replaces any earlier one on this recycled view, so it always
            // refers to the item bound last.
            itemView.setOnTouchListener((v, event) -> {
                if (event==null)    return true;
                // Returning true for every event consumes the whole gesture, so both the pressed
                // look and the key report are handled here rather than through a click listener.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        content.setBackgroundResource(R.drawable.shape_press_keyboradview);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        content.setBackgroundColor(Color.WHITE);
                        // Release and cancel both restore the white background and both report the
                        // key, unless it is the blank cell or input is disabled. The digit is sent
                        // as a string, for example "7".
                        if (listener != null && enabled && item.number >= 0) {
                            listener.onKeyClick(String.valueOf(item.number));
                        }
                        break;
                }
                return true;
            });
        }
    }
}
