/*
 * Supplies a LinearGrowingView with rows for points of interest. Each row shows the name, street,
 * a coloured pin for the POI's group and a delete button that reports the row position to
 * BtnClickListener. The delete button is shown when deletion is allowed for all rows, or when the
 * POI's user hash matches the given hash.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.Poi;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

public class AdapterMyPOIs implements LinearGrowingView.LinearGrowingViewAdapter<Poi>{

    private Context mContext;
    private List<Poi> mItems;
    /**
     * When true, every row shows the delete button whoever owns the POI.
     */
    private boolean canDelete;
    /**
     * Hash of the current user, compared with each POI owner's hash when canDelete is false.
     */
    private String hash;

    private BtnClickListener mClickListener = null;

    public AdapterMyPOIs(Context context, List<Poi> items, boolean canDelete, String myHash, BtnClickListener listener) {
        super();
        mContext = context;
        this.mItems = items;
        this.mClickListener = listener;
        this.canDelete = canDelete;
        this.hash = myHash;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(int position, ViewGroup parent) {

        Poi item = mItems.get(position);
        // A new row is inflated for each position, with no parent and no reuse.
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_my_poi, null);

        TextView name = v.findViewById(R.id.txt_name);
        TextView direccion = v.findViewById(R.id.txt_address);

        // A null name or street leaves that view with the text from the layout.
        if(item.getName()!=null)name.setText(item.getName());
        if(item.getStreet()!=null) direccion.setText(item.getStreet());

        ImageView remove = v.findViewById(R.id.delete);
        // Shows the delete button when canDelete is set or the POI belongs to the user with the
        // given hash; otherwise hides it with GONE.
        if(canDelete){
            remove.setVisibility(View.VISIBLE);
            remove.setTag(position);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null)
                        mClickListener.onBtnClick((int)v.getTag());
                }
            });
        }else{
            if(item.getUser() != null && hash.equals(item.getUser().getHash())){
                remove.setVisibility(View.VISIBLE);
                remove.setTag(position);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null)
                            mClickListener.onBtnClick((int)v.getTag());
                    }
                });
            }else{
                remove.setVisibility(View.GONE);
            }
        }

        // The tag and listener are set again for every row after the branch above; on rows where
        // the button is GONE it is not displayed.
        remove.setTag(position);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null)
                    mClickListener.onBtnClick((int)v.getTag());
            }
        });

        // Common.findGroup picks the POI's group and Common.getPoiColor maps it to the pin
        // drawable.
        ImageView poi = v.findViewById(R.id.poi);
        poi.setImageDrawable(ContextCompat.getDrawable(mContext, Common.getPoiColor(Common.findGroup(item))));

        return v;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public Poi getItemAtPosition(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    /**
     * Receives the position of the row whose delete button was tapped, read back from the button's
     * tag.
     */
    public interface BtnClickListener {

        void onBtnClick(int pos);
    }

}
