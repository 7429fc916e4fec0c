/*
 * One slide of the home slider. It shows the item's image, loaded with Picasso from the base URL
 * plus the item's image path, and opens the item's URL in another app when tapped. The item and
 * base URL are set through the setters called by newInstance, not through fragment arguments. A
 * null item shows a bundled drawable instead.
 */
package pl.com.ralnonix.android.configapp.home.slider;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import pl.com.ralnonix.android.R;

public class SliderContentPageFragment extends Fragment {
    private SliderContentItem mSliderItem;
    private String mBaseUrl;


    /**
     * Creates the page and assigns the item and base URL straight to its fields.
     */
    public static SliderContentPageFragment newInstance(SliderContentItem sliderItem, String baseUrl) {
        SliderContentPageFragment f = new SliderContentPageFragment();
        f.setSliderItem(sliderItem);
        f.setBaseUrl(baseUrl);
        return f;
    }


    public void setSliderItem(SliderContentItem sliderItem) {
        mSliderItem = sliderItem;
    }


    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the pager adds the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.main_slider_page_fragment, container, false);
        ImageView splash = root.findViewById(R.id.splash);
        if (mSliderItem != null) {
            // get image from server
            Picasso.with(getActivity().getApplicationContext())
                    .load(mBaseUrl + mSliderItem.getImage())
                    .into(splash);

            // open the item's url on click, if one is set
            if (mSliderItem.getUrl() != null) {
                splash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A URL that no installed app can handle leaves the tap without effect.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mSliderItem.getUrl()));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                });
            }

        } else {
            // use local drawable
            splash.setImageResource(R.drawable.main_splash);
            // Removes any click listener so the placeholder image does nothing when tapped.
            splash.setOnClickListener(null);
        }
        return root;
    }

}
