/*
 * Shows a scrolling list in which each row displays a title, an image and a summary, leaving the
 * data and the row layout to subclasses through abstract hooks. The inner adapter reads every row
 * value by calling back into the enclosing activity, so subclasses never touch the adapter.
 * onCreate must run before refresh, because onCreate creates the adapter that refresh notifies.
 */
package com.norvarix.list;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.game.arcade27idv.R;

public abstract class ImageListBase extends ListActivity {
    private static final String LOG_TAG = "ImageListBase";
    private static final boolean DBG = true;
    
    /**
     * Created in onCreate and null until then.
     */
    private ListAdapter adapter;
    private LayoutInflater inflater;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for getView, which inflates a new row only when no recycled view is offered.
        inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        if (DBG) Log.d(LOG_TAG, "create listAdaptor");
        adapter = new ListAdapter();
        
        if (DBG) Log.d(LOG_TAG, "create listAdaptor done");
        setListAdapter(adapter);
        
        if (DBG) Log.d(LOG_TAG, "LEAVE onCreate");
    }
    
    protected void refresh(){
        adapter.notifyDataSetChanged();
    }
    
    private class ListAdapter extends BaseAdapter {

        public ListAdapter () {
        }

        public int getCount() {
            if (DBG) Log.d(LOG_TAG, "get count =" + getItemCount());
            return getItemCount();
        }

        public Object getItem(int position) {
            return getItemObject(position);
        }

        public long getItemId(int position) {
            // The row position doubles as its id, so ids follow list order rather than the items
            // themselves.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its three child views are rewritten
            // below, so every row must set all three.
            if (convertView == null) {
                // The layout from getLayerout must contain views with the ids title, image_shot
                // and summary, since each is looked up and cast without a check.
                convertView = inflater.inflate(getLayerout(), null);
            }
            
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            textView.setText(ImageListBase.this.getItemTitle(position));
            
            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.image_shot);
            imageView.setImageBitmap(getItemImage(position));
            
            textView = (TextView) convertView.findViewById(R.id.summary);
            textView.setText(ImageListBase.this.getItemSummary(position));
            
            return convertView;
        }
    }
    
    protected abstract int getItemCount();
    protected abstract String getItemTitle(int position);
    protected abstract Bitmap getItemImage(int position);
    protected abstract String getItemSummary(int position);
    protected abstract Object getItemObject(int position);
    protected abstract int getLayerout();
}
