package com.talrezo.jagmynt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows one ad's photo and title, from the "photo" and "title" arguments that CardAdapter and
 * CardAdapterpremium pass.
 */
public class AdDescriptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad_description, container, false);
        // Back on the ads screen now returns to a fresh ads list instead of the game.
        OfferActivity.Back_Description = true;

        Bundle arguments = getArguments();
        NetworkImageView photo = view.findViewById(R.id.ad_photo);
        TextView title = view.findViewById(R.id.ad_title);
        photo.setImageUrl(arguments.getString("photo"), CustomVolleyRequest.getInstance(getActivity()).getImageLoader());
        title.setText(arguments.getString("title"));
        return view;
    }
}
