/*
 * Fills a RecyclerView grid with ads from a list of DetailsGetters, one grid_item card per entry
 * showing a network image and a title. Binding loads the image through the shared Volley
 * ImageLoader from CustomVolleyRequest. A tap builds a Bundle from the tapped ad and shows
 * AdDescriptionFragment in fragment_container through OfferActivity.fm, adding the change to the
 * back stack. The list is read directly on every count, bind and click, so code that changes
 * ADdetails must notify the adapter for the grid to match.
 */
package com.talrezo.jagmynt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Shared by reference with the caller; its size is the item count, and each position indexes
     * straight into it.
     */
    public List<DetailsGetters> ADdetails;

    private Context context;


    public CardAdapter(List<DetailsGetters> ADdetails, Context context) {
        this.ADdetails = ADdetails;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // position is always in 0..size-1 here, because the count comes from the same list.
        DetailsGetters ADdisplay = ADdetails.get(position);

        ImageLoader imageLoader = CustomVolleyRequest.getInstance(context).getImageLoader();
        // The launcher icon shows while the image loads, and the alert icon shows if loading
        // fails. The view cancels the request of the ad it showed before, so a recycled row shows
        // only its own ad's image.
        holder.imageView.setDefaultImageResId(R.mipmap.ic_launcher);
        holder.imageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
        holder.imageView.setImageUrl(ADdisplay.getImageUrl(), imageLoader);

        holder.textViewName.setText(ADdisplay.getTitle());


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is read again at click time with the position captured when this row
                // was bound, not with the ad object fetched above.
                String pic = ADdetails.get(position).getImageUrl();
                String title = ADdetails.get(position).getTitle();
                String Ad_id = ADdetails.get(position).getAd_id();

                // The fragment receives exactly these three string keys, title, photo and Ad_id,
                // as its arguments.
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("photo", pic);
                bundle.putString("Ad_id", Ad_id);

                AdDescriptionFragment fragm2 = new AdDescriptionFragment();
                fragm2.setArguments(bundle);

                FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                // The tag "fixed" lets the shown fragment be found later with findFragmentByTag,
                // and the back stack entry makes Back return to the grid.
                fragmentTransaction.replace(R.id.fragment_container, fragm2, "fixed");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });


    }

    @Override
    public int getItemCount() {
        return ADdetails.size();
    }


    /**
     * Looks up the image and title views once per row, so each rebind only sets values and never
     * searches the layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {


        public NetworkImageView imageView;
        public TextView textViewName, Stockleft;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img);
            textViewName = itemView.findViewById(R.id.text);

        }
    }
}
