/*
 * Binds a list of Listing objects to RecyclerView rows and wires each row's taps to open details,
 * toggle a bookmark or open the edit popup. onCreateViewHolder saves the parent's context in a
 * shared field, and the bind and click handlers all read it, so nothing here works before the
 * first holder is created. Bookmark state is kept in AppDatabase, and both binding and toggling
 * look it up by rent id. The rents list is held by reference and changed in place, so any other
 * holder of the same list sees the removals.
 */
package com.drariria.drariria.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drariria.drariria.Activities.RentDetailsActivity;
import com.drariria.drariria.Activities.RentsOfUserActivity;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.fragments.BookmarksFragment;
import com.drariria.drariria.fragments.EditRentPopupFragment;
import com.drariria.drariria.model.Listing;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RentListAdapter extends RecyclerView.Adapter<RentListAdapter.RentViewHolder> {

    /**
     * Not copied from the constructor argument; removals here and in EditRentPopupFragment change
     * what getItemCount reports.
     */
    public ArrayList<Listing> rents;
    /**
     * Null until onCreateViewHolder runs. toggleBookmark and showEditPopup cast it to
     * AppCompatActivity, so those taps need the list to sit in such an activity.
     */
    private Context context;

    public RentListAdapter(ArrayList<Listing> rents) {
        this.rents = rents;
    }

    /**
     * Finds each child view once per inflated row so that binding does not search the view tree
     * again.
     */
    class RentViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView address;
        TextView allCount;
        TextView price;
        TextView month;
        ImageView coverImage;
        ImageView adminModeratorIcon;
        ImageButton bookmarkButton;
        ImageButton editButton;
        RelativeLayout pendingInfo;
        LinearLayout monthLayout;


        RentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvRentListTitle);
            address = itemView.findViewById(R.id.tvRentLisAddress);
            allCount = itemView.findViewById(R.id.tvRentListAllCount);
            price = itemView.findViewById(R.id.tvRentListPrice);
            month = itemView.findViewById(R.id.tvRentListMonth);
            coverImage = itemView.findViewById(R.id.ivRentListCoverImage);
            adminModeratorIcon = itemView.findViewById(R.id.ivRentListAdminModeratorIcon);
            bookmarkButton = itemView.findViewById(R.id.btnRentListBookmark);
            editButton = itemView.findViewById(R.id.btnRentListEditPopup);
            pendingInfo = itemView.findViewById(R.id.layoutPendingInfo);
            monthLayout = itemView.findViewById(R.id.layoutRentListMonth);

        }
    }

    @Override
    public RentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call overwrites the shared context with this parent's context, which the bind and
        // click handlers use later.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row_rent_list, parent, false);
        return new RentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RentViewHolder holder, int position) {
        // The steps in the try block run in order. An exception at any step, such as getUser()
        // returning null, leaves the remaining views as a recycled holder last had them, but the
        // click listeners below are still attached.
        Listing rent = rents.get(position);
        try {
            // The title is the category name looked up by the rent's category id, not a text field
            // of the rent.
            holder.title.setText(AppDatabase.getInstance(context).getCategoryName(rent.getCategoryId()));
            holder.address.setText(rent.getAddress());
            holder.allCount.setText(rent.buildRoomSummary());

            // Example: a price of 5000 shows as "5000" followed by the currency sign string; a
            // price that Utils.isMeaningful rejects shows the not-available text instead.
            if (Utils.isMeaningful(rent.getPrice())) {
                holder.price.setText(String.format("%s %s", rent.getPrice(), context.getString(R.string.bdt_sign)));
            } else {
                holder.price.setText(context.getString(R.string.price_not_available));
            }

            // A month of 0 means no month is set. The text is cleared and the row hidden so a
            // recycled holder does not keep an older rent's month.
            if (rent.getMonth() != 0){
                holder.month.setText(AppDataManager.getInstance().getMonthName(context, rent.getMonth()));
                holder.monthLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.month.setText("");
                holder.monthLayout.setVisibility(View.GONE);
            }

            // The icon is read again from the database on every bind, so a change made in
            // toggleBookmark holds when the row scrolls away and back.
            if (AppDatabase.getInstance(context).isBookmarked(rent.getId())) {
                holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark);
            } else {
                holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_border);
            }

            // A non-empty image list is the only check before getCover() is used. Picasso shows
            // the logo while the image loads and if loading fails.
            if (rent.getRentImages() != null && rent.getRentImages().size() > 0) {
                Picasso.get().load(rent.getCover().getUrl())
                        .placeholder(R.mipmap.drariria_logo_square)
                        .error(R.mipmap.drariria_logo_square)
                        .into(holder.coverImage);
            } else {
                holder.coverImage.setImageResource(R.mipmap.drariria_logo_square);
            }

            // The badge is hidden first so a recycled holder drops an old rent's badge. Then an
            // "admin" or "moderator" user type shows the matching badge.
            holder.adminModeratorIcon.setVisibility(View.GONE);

            if(rent.getUser().getType().equals("admin")) {
                holder.adminModeratorIcon.setBackgroundResource(R.mipmap.admin_post);
                holder.adminModeratorIcon.setVisibility(View.VISIBLE);
            }

            if(rent.getUser().getType().equals("moderator")) {
                holder.adminModeratorIcon.setBackgroundResource(R.mipmap.moderator_post);
                holder.adminModeratorIcon.setVisibility(View.VISIBLE);
            }

            // Owners see the edit button and the pending notice on their own rents
            if (context instanceof RentsOfUserActivity) {
                holder.editButton.setVisibility(View.VISIBLE);

                // Reset first because holders are recycled; only unapproved rents (approved == 0)
                // set the pending notice to visible.
                holder.pendingInfo.setVisibility(View.GONE);
                if (rent.getApproved() == 0) {
                    holder.pendingInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }

        // Listeners are set again on every bind and capture this rent and position, so a recycled
        // holder acts on the item it now shows.
        holder.itemView.setOnClickListener(view -> openRentDetails(rent, view));
        holder.bookmarkButton.setOnClickListener(view -> toggleBookmark(rent, holder, position, view));
        holder.editButton.setOnClickListener(view -> showEditPopup(rent, view));
    }

    @Override
    public int getItemCount() {
        return rents.size();
    }

    /**
     * The whole Listing goes in the "rentDetails" extra, which compiles only because Listing is
     * Serializable or Parcelable.
     */
    private void openRentDetails(Listing rent, View view) {
        Intent intent = new Intent(context, RentDetailsActivity.class);
        intent.putExtra("rentDetails", rent);
        context.startActivity(intent);
    }

    /**
     * Flips the stored bookmark and swaps the icon directly instead of rebinding. Example: on the
     * bookmarks screen, tapping the filled icon on the row at position 2 deletes the bookmark,
     * removes rents[2] and redraws the whole list.
     */
    private void toggleBookmark(Listing rent, RentViewHolder holder, int position, View view) {
        if (AppDatabase.getInstance(context).isBookmarked(rent.getId())) {
            AppDatabase.getInstance(context).removeBookmark(rent.getId());
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_border);

            // On the bookmarks screen the rent leaves the list at once
            Fragment currentFragment = ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container_bn_searcher_main_activity);
            if (currentFragment instanceof BookmarksFragment) {
                rents.remove(position);
                notifyDataSetChanged();
            }
        } else {
            AppDatabase.getInstance(context).addBookmark(rent.getId());
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark);
        }
    }

    /**
     * The rent is passed through the popup's public field before show. The popup's delete handler
     * later removes that same object from RentsOfUserActivity's adapter.
     */
    private void showEditPopup(Listing rent, View view) {
        EditRentPopupFragment popup = new EditRentPopupFragment();
        popup.rent = rent;
        popup.show(((AppCompatActivity) context).getSupportFragmentManager(), "EditRentPopupFragment");
    }
}
