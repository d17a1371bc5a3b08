/*
 * RecyclerView adapter for stored logins. onBindViewHolder fills a row with the account's picture,
 * display name and full name. Each UserHolder listens on the row itself and on its delete and
 * refresh controls, and onClick turns the id of the tapped view into an action code for the shared
 * ActionCallback.
 */
package brarolio.fastsaver.instasave.repost.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.callback.ActionCallback;
import brarolio.fastsaver.instasave.repost.media.UserCredential;

/**
 * List of stored logins. Each row reports to the listener as onAction(action, position): 0 for a
 * tap on the row, 1 for its delete control, 2 for its refresh control.
 */
public class UserInfoAdapter extends RecyclerView.Adapter<UserInfoAdapter.UserHolder> {

    Context context;
    List<UserCredential> users;
    /**
     * Null until setListener; onClick calls it without a check, so it must be set before the first
     * tap.
     */
    ActionCallback listener;

    public UserInfoAdapter(Context context, List<UserCredential> users) {
        this.context = context;
        this.users = users;
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, as RecyclerView
        // attaches the row itself.
        return new UserHolder(LayoutInflater.from(context).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        UserCredential user = users.get(position);
        // Both null and empty strings count as having no picture.
        if (!TextUtils.isEmpty(user.getProfilePic())) {
            Glide.with(context).load(user.getProfilePic()).into(holder.picture);
        } else {
            // A recycled row may still hold another account's picture; clearing empties the view.
            Glide.clear(holder.picture);
        }
        // Accounts whose profile was never fetched have no user name yet.
        holder.name.setText(TextUtils.isEmpty(user.getUsername()) ? user.getDsUserId() : user.getUsername());
        // Unlike the name, the full name has no fallback, so a null value leaves the text view
        // empty.
        holder.fullName.setText(user.getFullName());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up its three views once per row, so binding only sets contents.
     */
    class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView picture;
        TextView name;
        TextView fullName;

        UserHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.iv_userpic);
            name = itemView.findViewById(R.id.tv_username);
            fullName = itemView.findViewById(R.id.tv_fullname);
            // The row and its two controls share this handler, and it tells them apart by view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.iv_delete).setOnClickListener(this);
            itemView.findViewById(R.id.btn_refresh).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The child controls catch their own taps, so a tap on the delete icon arrives with
            // iv_delete's id, not the row's, and maps to 1.
            int action = v.getId() == R.id.iv_delete ? 1 : v.getId() == R.id.btn_refresh ? 2 : 0;
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed, and that
            // value is passed on unchanged.
            listener.onAction(action, getAdapterPosition());
        }
    }
}
