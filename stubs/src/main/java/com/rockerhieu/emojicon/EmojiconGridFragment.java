// Stand-in for the emojicon library's EmojiconGridFragment (com.rockerhieu.emojicon, not served):
// a grid of emoji shown as text (the emoticons block U+1F600..U+1F64F); a tap hands the emoji to
// the OnEmojiconClickedListener, which is the hosting activity or the parent fragment.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridFragment extends Fragment {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    static final int FIRST_EMOTICON = 0x1F600;
    static final int LAST_EMOTICON = 0x1F64F;

    static List<Emojicon> emoticons() {
        List<Emojicon> list = new ArrayList<>();
        for (int codePoint = FIRST_EMOTICON; codePoint <= LAST_EMOTICON; codePoint++) {
            list.add(Emojicon.fromCodePoint(codePoint));
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final List<Emojicon> emojicons = emoticons();
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(context, 44));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojicons.size();
            }

            @Override
            public Emojicon getItem(int position) {
                return emojicons.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setMinHeight(dp(context, 44));
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnEmojiconClickedListener listener = clickListener();
                if (listener != null) {
                    listener.onEmojiconClicked(emojicons.get(position));
                }
            }
        });
        return grid;
    }

    private OnEmojiconClickedListener clickListener() {
        if (getActivity() instanceof OnEmojiconClickedListener) {
            return (OnEmojiconClickedListener) getActivity();
        }
        if (getParentFragment() instanceof OnEmojiconClickedListener) {
            return (OnEmojiconClickedListener) getParentFragment();
        }
        return null;
    }

    static int dp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
