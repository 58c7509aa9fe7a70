/*
 * Pages a list in as it is scrolled. onScroll, the view's own scroll listener, sees when the last
 * data row becomes visible; it then sets loading, shows the footer text and calls onLoad once. The
 * loading flag is the shared state that blocks further requests. The caller must clear it with
 * loadComplete after adding rows, while showMessage also sets it, so paging stops until
 * loadComplete.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenix.zytk40.jiugang.R;

/**
 * ListView with a footer line. When the last data row comes into view, the OnLoadListener is asked
 * for more and the footer reads 正在加载... until loadComplete(). showMessage puts a text in the
 * footer and asks for nothing more until the next loadComplete().
 */
public class LoadableListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * Text inside the footer row. It is hidden unless a load or a message is showing, but the
     * footer row itself always stays in the list.
     */
    private TextView footerText;
    private OnLoadListener loadListener;
    /**
     * True from a load request or showMessage until loadComplete. While it is true, onScroll asks
     * for nothing.
     */
    private boolean loading = false;

    public LoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View footer = LayoutInflater.from(context).inflate(R.layout.widget_loadable_footer, this, false);
        footerText = (TextView) footer.findViewById(R.id.widget_loadable_footer_text);
        footerText.setVisibility(GONE);
        // Not selectable, so a tap on the footer reaches no OnItemClickListener.
        addFooterView(footer, null, false);
        // The list listens to its own scrolling, so a later setOnScrollListener call would replace
        // this listener and stop the paging.
        setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void showMessage(String message) {
        loading = true;
        footerText.setText(message);
        footerText.setVisibility(VISIBLE);
    }

    public void loadComplete() {
        loading = false;
        footerText.setVisibility(GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer is counted in totalItemCount, so it is taken off. With 10 rows plus the
        // footer, the total is 11 and dataCount is 10. If rows 5 to 9 are visible, 5 + 5 >= 10 and
        // the load fires. An empty list never loads here.
        int dataCount = totalItemCount - getFooterViewsCount();
        // 最后一行数据出现时加载下一页
        if (loadListener != null && !loading && dataCount > 0 && firstVisibleItem + visibleItemCount >= dataCount) {
            // The flag is set before onLoad, so scroll callbacks that arrive during the load do
            // not ask a second time.
            loading = true;
            footerText.setText("正在加载...");
            footerText.setVisibility(VISIBLE);
            loadListener.onLoad();
        }
    }
}
