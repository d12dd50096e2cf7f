/*
 * Builds one row per group attender for a LinearGrowingView, showing the user's name or email, an
 * admin label, a pending-registration label and an optional delete icon. Taps on the name and on
 * the delete icon are reported by list position through the BtnClickListener given to the
 * constructor, so the caller maps positions back to its own list. The list is kept by reference,
 * so changes the caller makes to it appear on the next getView call.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupAttender;
import com.framework.library.view.LinearGrowingView;

import java.util.List;

public class AdapterUsersGroup implements LinearGrowingView.LinearGrowingViewAdapter<GroupAttender> {
    private Context                 mContext;
    private List<GroupAttender>     mItems;
    private BtnClickListener        mClickListener = null;
    /**
     * When false, no row shows a delete icon.
     */
    private boolean canDelete;
    /**
     * Compared with each attender's user hash, and the matching row gets no delete icon; it must
     * be non-null when canDelete is true and an attender has a user.
     */
    private String hash;

    public AdapterUsersGroup(Context context, List<GroupAttender> list, boolean canDelete, String hash,
                             BtnClickListener listener) {
        this.mContext       = context;
        this.mItems         = list;
        this.mClickListener = listener;
        this.canDelete = canDelete;
        this.hash = hash;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(final int position, ViewGroup parent) {
        // A new row is inflated on every call with no view reuse, and position must lie in
        // 0..getCount()-1 or mItems.get throws.
        GroupAttender item = mItems.get(position);
        final int mPosition = position;
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_users, null);
        TextView name = (TextView) view.findViewById(R.id.txt_name);
        TextView admin = (TextView) view.findViewById(R.id.txt_admin);
        TextView register = (TextView) view.findViewById(R.id.txt_register);
        // An attender with no user counts as not yet registered, so the register label shows with
        // fixed placeholder text. Registered users show their user name, or their email when the
        // name is null.
        if (item.getUser() != null) {
            register.setVisibility(View.GONE);
            if (item.getUser().getUserName() != null) {
                name.setText(item.getUser().getUserName());
            } else {
                name.setText(item.getUser().getEmail());
            }
        } else {
            register.setVisibility(View.VISIBLE);
            name.setText("Usuario pendiente de registro");
        }

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onUserClickListener(mPosition);
            }
        });

        if (item.isAdmin()) {
            admin.setVisibility(View.VISIBLE);
        } else {
            admin.setVisibility(View.GONE);
        }

        ImageView imgDelete = (ImageView) view.findViewById(R.id.delete);
        if (canDelete) {
            if (item.getUser() != null && hash.equals(item.getUser().getHash())) {
                imgDelete.setVisibility(View.GONE);
            } else {
                imgDelete.setVisibility(View.VISIBLE);
                // The position travels in the tag and is unboxed in the click handler, so tag 3
                // leads to onBtnClick(3).
                imgDelete.setTag(position);
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onBtnClick((int) v.getTag());
                        }
                    }
                });
            }
        } else {
            imgDelete.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public GroupAttender getItemAtPosition(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    public interface BtnClickListener {
        void onBtnClick(int position);
        void onUserClickListener(int position);
    }
}
