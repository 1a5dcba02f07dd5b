/*
 * Same ad grid as CardAdapter, but for premium ads: each entry inflates the premiumads layout and
 * shows a backdrop image while its picture loads. Binding fetches the image through the shared
 * Volley ImageLoader and sets the title. A tap packs the ad's title, image URL and id into a
 * Bundle and shows AdDescriptionFragment in fragment_container through OfferActivity.fm, with a
 * back stack entry so Back returns to the list. The list is read live on each count, bind and
 * click, so callers that change it must notify the adapter.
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

public class CardAdapterpremium extends RecyclerView.Adapter<CardAdapterpremium.ViewHolderpremium> {

    /**
     * Held by reference, not copied; getItemCount returns its size and every position indexes
     * straight into it.
     */
    public List<DetailsGetters> ADdetails;

    private Context context;

    @Override
    public ViewHolderpremium onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.premiumads, parent, false);
        ViewHolderpremium holder = new ViewHolderpremium(v);
        return holder;
    }


    public CardAdapterpremium(List<DetailsGetters> ADdetails, Context context) {
        this.ADdetails = ADdetails;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(ViewHolderpremium holder, final int position) {

        // Safe to index, because RecyclerView only binds positions below getItemCount.
        DetailsGetters ADdisplay = ADdetails.get(position);

        ImageLoader imageLoader = CustomVolleyRequest.getInstance(context).getImageLoader();
        // The backdrop image shows while loading, and the alert icon shows if the image cannot be
        // fetched. The view cancels the request of the ad it showed before, so a recycled row
        // shows only its own ad's image.
        holder.imageView.setDefaultImageResId(R.mipmap.backdrop);
        holder.imageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
        holder.imageView.setImageUrl(ADdisplay.getImageUrl(), imageLoader);

        holder.textViewName.setText(ADdisplay.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click reads the list again at tap time, using the position captured when
                // this row was last bound.
                String pic = ADdetails.get(position).getImageUrl();
                String title = ADdetails.get(position).getTitle();
                String Ad_id = ADdetails.get(position).getAd_id();


                // AdDescriptionFragment gets these same three keys from either adapter, so a
                // premium ad opens the same detail screen.
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("photo", pic);
                bundle.putString("Ad_id", Ad_id);


                AdDescriptionFragment fragm2 = new AdDescriptionFragment();
                fragm2.setArguments(bundle);


                FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                // No tag is given, unlike CardAdapter's "fixed", so this fragment cannot be found
                // later by tag.
                fragmentTransaction.replace(R.id.fragment_container, fragm2);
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
     * Looks up the premium image and title views once, so rebinding a recycled row only sets
     * values.
     */
    class ViewHolderpremium extends RecyclerView.ViewHolder {


        public NetworkImageView imageView;
        public TextView textViewName;

        public ViewHolderpremium(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.premiumimg);
            textViewName = itemView.findViewById(R.id.pretext);

        }
    }
}
