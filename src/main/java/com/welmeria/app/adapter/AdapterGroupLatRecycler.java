/*
 * Shows the user's groups in a RecyclerView. Each row has the group name, colour strip,
 * notification badge and an eye icon that switches the user's own visibility in that group.
 * Binding sets the row's look from the GroupMenu flags and records the current state in the
 * holder. A tap on the eye checks the group's visibility rules, flips that state and updates both
 * the icon and the item. It then sends a BodyVisibilityGroup and the group and attender hashes to
 * the listener. A tap on the row reports its position.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.List;

public class AdapterGroupLatRecycler extends RecyclerView.Adapter<AdapterGroupLatRecycler.Holder> {
    private Context mContext;
    public List<GroupMenu> mItems;
    private ConnectionVisibilityAndMap mConnV;

    /**
     * Two states cycled with next(): invisible.next() gives ordinal (0+1)%2 = 1, visible;
     * visible.next() gives (1+1)%2 = 0, back to invisible.
     */
    public enum Visibility {invisible, visible,;
        private static Visibility[] vals = values();
        public Visibility next()
        {
            return vals[(this.ordinal()+1) % vals.length];
        }
    }

    /**
     * Implemented by the host to send visibility changes on and to react to group selection.
     */
    public interface OnVisibilityChange {
        void onVisibilityChanged(BodyVisibilityGroup body, ArrayList<Object> hashs, GroupMenu menu);
        void onNavItemSelected(int id);
    }

    private OnVisibilityChange visibilityListener;
    public AdapterGroupLatRecycler(Context context, OnVisibilityChange listener, List<GroupMenu> items) {
        mContext = context;
        mItems = items;
        visibilityListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        // Stored on the holder so the click handler can send the attender hash of the item bound
        // at that moment.
        holder.attenderHash = mItems.get(position).getAttenderHash();
        final GroupMenu item = mItems.get(position);
        holder.text.setText(item.getName());
        // Even positions get white backgrounds and odd positions light gray, which gives
        // alternating stripes.
        if (position%2 == 0) {
            holder.text.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            holder.vis.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        } else {
            holder.text.setBackgroundColor(mContext.getResources().getColor(R.color.gray_light));
            holder.vis.setBackgroundColor(mContext.getResources().getColor(R.color.gray_light));
        }

        // Common.getColor turns the item's colour value into a colour resource id, which is then
        // resolved for the strip.
        int shade = Common.getColor(item.getColor());
        holder.color.setBackgroundColor(mContext.getResources().getColor(shade));

        // An anonymous group gets an icon built by Common.getColorAnon from the group hash instead
        // of the plain visible eye.
        if (item.isIamVisible()) {
            if(!mItems.get(position).isAnonymous())
            {
                holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_visible_dark));
            }
            else
            {
                holder.vis.setImageDrawable(Common.getColorAnon(mContext, mItems.get(position).getHash()));
            }
            holder.visibility = Visibility.visible;
        } else {
            holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_unvisible_dark));
            holder.visibility = Visibility.invisible;
        }

        if (!item.isShowedMap()) {
            // Keeps the current red, green and blue but sets alpha to 80 of 255, about 31%
            // opacity, to dim groups not shown on the map.
            int color = holder.text.getCurrentTextColor();
            int a = 80; //(0-255)
            int r = Color.red(color); //(0-255)
            int g = Color.green(color); //(0-255)
            int b = Color.blue(color); //(0-255)

            final int newColor = Color.argb(a, r, g, b);
            holder.text.setTextColor(newColor);
        } else {
            holder.text.setTextColor(Color.BLACK);
        }

        // A zero count hides the badge; any other count is shown as its number.
        if (item.getNumNotif() == 0) {
            holder.numNotif.setVisibility(View.GONE);
        } else {
            holder.numNotif.setVisibility(View.VISIBLE);
            holder.numNotif.setText(String.valueOf(item.getNumNotif()));
        }

        holder.vis.setOnClickListener(view -> {
            boolean canEditVisibility = true;
            int tempVisibility = -1;
            // A null visibility has no rule and stays editable. "systemTemporarilyVisible" is
            // editable only when isSystem() is true and also records the delta time. "system" is
            // editable only when isSystem() is true. Other values are always editable.
            if (item.getVisibility() != null) {
                switch (item.getVisibility()) {
                    case "systemTemporarilyVisible":
                        if (item.isSystem()) {
                            tempVisibility = item.getVisibilityDeltaTime();
                        } else {
                            canEditVisibility = false;
                        }
                        break;
                    case "system":
                        if (!item.isSystem()) {
                            canEditVisibility = false;
                        }
                        break;
                }
            }

            if(canEditVisibility) {
                // The new state comes from the holder, not the item, so each tap flips the value
                // left by the last bind or tap.
                holder.visibility = holder.visibility.next();
                BodyVisibilityGroup group = null;
                switch (holder.visibility) {
                    case visible:
                        if(!mItems.get(position).isAnonymous())
                        {
                            holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_visible_dark));
                        }
                        else
                        {
                            holder.vis.setImageDrawable(Common.getColorAnon(mContext, mItems.get(position).getHash()));
                        }

                        item.setIamVisible(true);
                        // The first value is the group's current map-shown flag as text and the
                        // second is the new visibility, "true" or "false".
                        group = new BodyVisibilityGroup(item.isShowedMap() ? "true" : "false", "true");
                        break;
                    case invisible:
                        holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_unvisible_dark));
                        holder.vis.clearColorFilter();
                        item.setIamVisible(false);
                        group = new BodyVisibilityGroup(item.isShowedMap() ? "true" : "false", "false");
                        break;
                    default:
                        group = new BodyVisibilityGroup("true", "true");
                        break;
                }
                // Order matters to the listener: the group hash first, then the attender hash
                // stored at bind time.
                ArrayList<Object> array = new ArrayList<>();
                array.add(mItems.get(position).getHash());
                array.add(holder.attenderHash);
                // The GroupMenu is passed only when a temporary visibility time was taken above;
                // in every other case the listener receives null.
                visibilityListener.onVisibilityChanged(group, array, tempVisibility != -1 ? item : null);
            } else {
                Toast.makeText(mContext, "No se puede cambiar la visibilidad en este grupo", Toast.LENGTH_SHORT).show();
            }
        });

        // Reports the position captured when the row was bound.
        holder.itemView.setOnClickListener(view -> {
            visibilityListener.onNavItemSelected(position);
        });
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private GroupMenu getItemAt(int pos) {
        return mItems == null ? null : mItems.get(pos);
    }

    /**
     * Caches the row views together with the row's visibility state and attender hash, which the
     * click handler reads and updates.
     */
    class Holder extends RecyclerView.ViewHolder
    {
        TextView text;
        TextView numNotif;
        ImageView vis;
        RelativeLayout color;
        Visibility visibility;
        String attenderHash;
        boolean ready;

        public Holder(@NonNull View v){
            super(v);
            text = v.findViewById(R.id.text);
            numNotif = v.findViewById(R.id.num_notif);
            vis = v.findViewById(R.id.visible);
            this.color = v.findViewById(R.id.rel);
        }
    }
}
