/*
 * Shows chat messages in a RecyclerView. The sender's hash is compared with the stored user hash
 * to choose between two blocks in one layout, one for the user's own messages and one for other
 * people's. Each block shows a circle-cropped avatar, name, formatted time, text and an optional
 * attached image, all loaded with Glide. Taps on attachments report the bound position and long
 * presses report the message. The add, addAll and clear methods change the list and refresh it in
 * full.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.model.Message;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecyclerChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FragmentActivity mActivity;
    public List<Message> mItems;
    private BtnClickListener mClickListener = null;

    /**
     * Read once in the constructor from storage key "storageUserHash" and used to mark the user's
     * own messages.
     */
    private String idUser;

    public interface BtnClickListener {
        void onBtnClick(int position);
        void onItemLongClick(Message message);
    }

    public AdapterRecyclerChat(FragmentActivity context, List<Message> items, BtnClickListener mClickListener) {
        super();
        this.mActivity = context;
        this.mItems = items;
        this.idUser = Common.getStorage().getString("storageUserHash","");
        this.mClickListener = mClickListener;
    }

    @Override
    public int getItemCount() {
        // The list must not be null here; the constructor stores what it is given.
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // There is only one view type: the layout holds both message blocks, and binding shows one
        // and hides the other.
        View messageView = inflater.inflate(R.layout.layout_adapter_mensajes, parent, false);
        return new MessageViewHolder(messageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mholder, final int position) {
        MessageViewHolder holder = (MessageViewHolder)mholder;
        final Message item = (Message) getItem(position);

        // TextUtils.equals also accepts null on either side, so a message is marked as the user's
        // own only when the two hashes match as strings.
        boolean ownMessage = TextUtils.equals(item.getUser().getHash(), idUser);

        if (ownMessage) {
            holder.linContent.setVisibility(View.VISIBLE);
            holder.linContentO.setVisibility(View.GONE);

            // Loads the original avatar image when the user has one, or the ic_user resource
            // otherwise; both are cropped to a circle.
            if(item.getUser().getImg()!=null){
                Glide.with(mActivity).load(item.getUser().getImg().getOriginal()).apply(RequestOptions.circleCropTransform()).into(holder.img);
            } else {
                Glide.with(mActivity).load(R.mipmap.ic_user).apply(RequestOptions.circleCropTransform()).into(holder.img);
            }

            holder.name.setText(item.getUser().getUserName());
            // Common.formatServerTime formats the server registration date, here with false as its
            // flag.
            holder.time.setText(Common.formatServerTime(item.getRegDate(),false));
            holder.message.setText(item.getText());

            // The attached image is shown only when media exists; otherwise its view is GONE, so a
            // reused holder does not keep an older image visible.
            if (item.getMedia() != null) {
                holder.imgAdded.setVisibility(View.VISIBLE);
                Glide.with(mActivity).load(item.getMedia().getOriginal()).into(holder.imgAdded);
            } else {
                holder.imgAdded.setVisibility(View.GONE);
            }

        } else {
            holder.linContent.setVisibility(View.GONE);
            holder.linContentO.setVisibility(View.VISIBLE);

            if(item.getUser().getImg()!=null){
                Glide.with(mActivity).load(item.getUser().getImg().getOriginal()).apply(RequestOptions.circleCropTransform()).into(holder.imgO);
            } else {
                Glide.with(mActivity).load(R.mipmap.ic_user).apply(RequestOptions.circleCropTransform()).into(holder.imgO);
            }

            holder.nameO.setText(item.getUser().getUserName());
            holder.timeO.setText(Common.formatServerTime(item.getRegDate(),false));
            holder.messageO.setText(item.getText());

            if (item.getMedia()!= null) {
                holder.imgAddedO.setVisibility(View.VISIBLE);
                Glide.with(mActivity).load(item.getMedia().getOriginal()).into(holder.imgAddedO);
            } else {
                holder.imgAddedO.setVisibility(View.GONE);
            }
        }

        // Both attachment views get listeners on every bind, whichever block is visible; they
        // report the position captured at bind time.
        holder.imgAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onBtnClick(position);
                }
            }
        });
        holder.imgAddedO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onBtnClick(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemLongClick(item);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }

    private Object getItem(int pos) {
        return mItems.get(pos);
    }

    /**
     * Creates the list if needed, appends the messages in order and refreshes every row.
     */
    public void addAll(List<Message> messages) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.addAll(messages);
        notifyDataSetChanged();
    }
    public void add(Message message) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(message);
        notifyDataSetChanged();
    }
    public Message getItemAt(int pos) {
        return mItems.get(pos);
    }

    /**
     * Empties the list in place, keeping the same list object, and refreshes; a null list only
     * triggers the refresh.
     */
    public void clear() {
        if (mItems != null) {
            mItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the views of both blocks, own (plain names) and other (names ending in O), so that
     * binding can switch between them.
     */
    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout linContent, linContentO;
        private TextView name, nameO;
        private TextView time, timeO;
        private TextView message, messageO;
        private ImageView img, imgO;
        private ImageView imgAdded, imgAddedO;
        private ProgressBar spinner;

        public MessageViewHolder (View view) {
            super(view);
            linContent = view.findViewById(R.id.content_mine);
            linContentO = view.findViewById(R.id.content_other);

            name = view.findViewById(R.id.name);
            nameO = view.findViewById(R.id.name_o);

            time = view.findViewById(R.id.time);
            timeO = view.findViewById(R.id.time_o);

            message = view.findViewById(R.id.message);
            messageO = view.findViewById(R.id.message_o);

            img = view.findViewById(R.id.img);
            imgO = view.findViewById(R.id.img_o);

            imgAdded = view.findViewById(R.id.img_added);
            imgAddedO = view.findViewById(R.id.img_added_o);

            spinner = view.findViewById(R.id.spinner);
        }
    }
}
